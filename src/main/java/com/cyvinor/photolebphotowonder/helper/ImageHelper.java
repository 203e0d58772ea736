/*
 * Static helpers for picture files that share no state. They make an empty JPEG target under
 * external Pictures, write a bitmap as a JPEG into the app's private files folder, decode a file
 * shrunk by a power of two, and map an EXIF orientation to degrees.
 */
package com.cyvinor.photolebphotowonder.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageHelper {

    // Below getExternalStorageDirectory(), as the FileProvider's external-path in file_paths.xml.
    public static File createImageFile() throws IOException {
        File storageDir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
        storageDir.mkdirs();
        return File.createTempFile("IMG_", ".jpg", storageDir);
    }

    /**
     * Overwrites any file of that name in getFilesDir() at quality 100. The stream closes even
     * when compress fails, and opening it throws an IOException if that name is a folder.
     */
    public static String saveBitmapAppFolder(Bitmap bitmap, Context context, String name) throws IOException {
        File file = new File(context.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file.getAbsolutePath();
    }

    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int inSampleSize = 1;
        // Keeps doubling while one more halving still leaves both sides at least the requested
        // size. Example: 200x100 asked for 50x25 goes 1, 2, 4, then stops because 200/8 = 25 < 50.
        while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Only the three pure rotations map to an angle; flips and any other value give 0.
     */
    public static int exifToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }
}
