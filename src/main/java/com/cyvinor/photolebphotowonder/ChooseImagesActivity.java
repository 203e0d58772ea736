/*
 * Lets the user pick one photo from the camera or the gallery, sends it to CropImageActivity, and
 * hands the cropped result to EditorActivity. Tapping the add button, or double-tapping the image,
 * sets type and opens DialogPickImage. The dialog's callback, onDialogButtonClick, launches the
 * camera (request 1234) or the gallery picker (4321), first asking for storage permission if it is
 * missing. onActivityResult works out the file path, starts the crop screen (123456), and for a
 * returned type of 1 saves the cropped image path as "bitmapPathFirst" in the "MY_PREF"
 * preferences before opening the editor. The type and selectedPath fields carry state between
 * these callbacks.
 */
package com.cyvinor.photolebphotowonder;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.cyvinor.photolebphotowonder.helper.DialogPickImage;
import com.cyvinor.photolebphotowonder.helper.ImageHelper;
import com.cyvinor.photolebphotowonder.interfaces.DialogClickListener;

import java.io.File;

public class ChooseImagesActivity extends Activity implements View.OnClickListener, DialogClickListener {
    private ImageView imgAddImageFirst;
    private DialogPickImage mDialogPickImage;
    private GestureDetector mGestureDetector;
    private ImageView imgUserImageFirst;
    /**
     * Tells the crop screen which slot the image is for. Button taps set 1, and double taps set 1
     * or 2 depending on where the tap lands. The value goes through CropImageActivity and comes
     * back to onActivityResult.
     */
    private int type = 1;
    /**
     * 0 means camera and 1 means gallery; onRequestPermissionsResult reads it to reopen the picker
     * the user chose.
     */
    private int MODE_SELECTED = 0;

    ImageView imgBack, imgNext;

    /**
     * Absolute path of the file the camera app is asked to write into; OpenCamera sets it and
     * onActivityResult reads it when request 1234 returns.
     */
    private String selectedPath;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_images);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        mDialogPickImage = new DialogPickImage(this, this);
        imgUserImageFirst = findViewById(R.id.imgUserImageFirst);
        // The listener reads mGestureDetector only when a touch arrives, so assigning the field a
        // few statements later is enough. Returning true keeps this view receiving the rest of
        // each gesture.
        imgUserImageFirst.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mGestureDetector.onTouchEvent(event);
                return true;
            }
        });
        mGestureDetector = new GestureDetector(this, new GestureListener());

        imgAddImageFirst = findViewById(R.id.imgAddImageFirst);
        imgAddImageFirst.setOnClickListener(this);

        imgBack = findViewById(R.id.imgBack);
        imgBack.setOnClickListener(this);
        imgNext = findViewById(R.id.imgNext);
        imgNext.setOnClickListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // && binds tighter than ||, so the picker reopens if either the read permission (index 0)
        // or the write permission (index 1) was granted.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            if (MODE_SELECTED == 0) {
                OpenCamera();
            } else {
                OpenGallery();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgAddImageFirst:
                type = 1;
                mDialogPickImage.show();
                break;
            case R.id.imgBack:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onDialogButtonClick(View v, int position) {
        // MODE_SELECTED is set after the open call, which still works because the answer to a
        // permission prompt arrives later, after this method has returned.
        if (v.getId() == R.id.imgCamera) {
            OpenCamera();
            MODE_SELECTED = 0;
        } else {
            OpenGallery();
            MODE_SELECTED = 1;
        }
    }

    public static boolean hasCamera(Context context) {
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    // Without storage permission, asks for it; onRequestPermissionsResult then reopens the chosen picker.
    private boolean requestStoragePermission() {
        // Only the write permission is checked; if it is held, returning false lets the caller go
        // on and launch the picker.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        return true;
    }

    @SuppressLint("ShowToast")
    private void OpenCamera() {
        // The picker dialog is closed before the permission check, so it is gone even when the
        // method returns early.
        mDialogPickImage.dismiss();
        if (requestStoragePermission()) {
            return;
        }
        try {
            if (hasCamera(this)) {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File photoFile = ImageHelper.createImageFile();
                selectedPath = photoFile.getAbsolutePath();
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(this, getString(R.string.app_id_string), photoFile) : Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, 1234);
            } else {
                Toast.makeText(this, getString(R.string.noCamera), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Error Opening Camera", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void OpenGallery() {
        if (requestStoragePermission()) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(intent, 4321);
            mDialogPickImage.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Error Opening Gallery", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Gallery result: the content URI is turned into a file path so the crop screen can decode
        // it from disk; any failure here ends this screen.
        if (requestCode == 4321 && resultCode == RESULT_OK) {
            if (data != null) {
                try {
                    Intent i = new Intent(this, CropImageActivity.class);
                    i.putExtra("path", getRealPathFromURI(data.getData()));
                    i.putExtra("type", type);
                    startActivityForResult(i, 123456);
                } catch (Exception | OutOfMemoryError e) {
                    Toast.makeText(this, "Something went wrong!", Toast.LENGTH_SHORT).show();
                    finish();
                    super.onActivityResult(requestCode, resultCode, data);
                }
            }
        } else if (requestCode == 1234 && resultCode == RESULT_OK) {
            // Camera result: the photo is already written at selectedPath, so only that path and
            // the type are forwarded.
            Intent i = new Intent(this, CropImageActivity.class);
            i.putExtra("path", selectedPath);
            i.putExtra("type", type);
            startActivityForResult(i, 123456);
        } else if (requestCode == 123456 && resultCode == RESULT_OK) {
            if (data != null) {
                // Crop result: type defaults to 1 when the extra is absent, and other types are
                // not acted on here.
                int selectedType = data.getIntExtra("type", 1);
                if (selectedType == 1) {
                    SharedPreferences prefs = getSharedPreferences("MY_PREF", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("bitmapPathFirst", data.getExtras().getString("resultImage"));
                    editor.apply();
                    // The editor starts only after the path is saved; apply updates the in-memory
                    // preferences at once, so the editor can read the new value.
                    startActivity(new Intent(this, EditorActivity.class));
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        System.gc();
        finish();
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            float x = event.getRawX();
            float y = event.getRawY();

            // Raw screen coordinates are compared with the view's on-screen box, so a double tap
            // inside imgUserImageFirst picks slot 1 and any other double tap picks slot 2.
            if (isPointInsideView(x, y, imgUserImageFirst)) {
                type = 1;
            } else {
                type = 2;
            }
            mDialogPickImage.show();
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    }

    /**
     * Bounds are strict: for a view at (100, 200) sized 300×300, the point (250, 350) is inside,
     * but (100, 350) is not, because x must be greater than 100 and less than 400.
     */
    private boolean isPointInsideView(float x, float y, View view) {
        int location[] = new int[2];
        view.getLocationOnScreen(location);
        int viewX = location[0];
        int viewY = location[1];
        if ((x > viewX && x < (viewX + view.getWidth())) && (y > viewY && y < (viewY + view.getHeight()))) {
            return true;
        } else {
            return false;
        }
    }

    private String getRealPathFromURI(Uri contentURI) {
        // Queries all columns for the content URI; if the resolver returns no cursor, the URI's
        // own path is used instead.
        Cursor cursor = getContentResolver().query(contentURI, null, null, null, null);
        if (cursor == null) {
            return contentURI.getPath();
        } else {
            try {
                cursor.moveToFirst();
                // If the DATA column is absent, idx is -1 and getString throws, which the caller
                // catches; the cursor is closed either way.
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                return cursor.getString(idx);
            } finally {
                cursor.close();
            }
        }
    }
}
