/*
 * Runs the app under Robolectric with native graphics, starting ChooseImagesActivity from the
 * launcher intent with a fake gallery provider registered. Tests click views, feed activity
 * results back and check the intents started, the toasts, the dialogs and the decoded bitmaps.
 * Helpers build on each other: pick opens the pick dialog and taps one picker, galleryReturns
 * grants storage and replays a gallery result, and writeJpeg makes a two-colour JPEG with a chosen
 * EXIF orientation. start, shown and redAt open the crop screen directly and probe its pixels.
 * Each getNextStartedActivity call removes the intent it returns, so the helpers consume started
 * intents in order.
 */
package com.cyvinor.photolebphotowonder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.cyvinor.photolebphotowonder.helper.ImageHelper;
import com.theartofdev.edmodo.cropper.CropImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** What the app does, from the launcher screen through the crop screen to the editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoWonderTest {
    /**
     * The order matters, because the permission-request test compares this array element by
     * element with what the activity asked for.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** Answers as MediaStore does: the file path in DATA, no row for a missing file. */
    public static class Gallery extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns.DATA});
            if (new File(uri.getPath()).exists()) cursor.addRow(new Object[]{uri.getPath()});
            return cursor;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ChooseImagesActivity activity;
    private ShadowActivity shadow;

    /**
     * Resolved from the manifest's launcher entry, so the first test can check that the launcher
     * really targets ChooseImagesActivity.
     */
    private final Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

    @Before
    public void launch() {
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        // setup() carries the activity through create, start and resume, so its views are visible
        // when the tests check isShown.
        activity = (ChooseImagesActivity) Robolectric.buildActivity(ChooseImagesActivity.class, launcher).setup().get();
        shadow = shadowOf(activity);
    }

    /**
     * Returns the intent the picker started, or null when nothing started, as when the camera is
     * absent or storage permission is missing.
     */
    private Intent pick(int picker) {
        activity.findViewById(R.id.imgAddImageFirst).performClick();
        ShadowDialog.getLatestDialog().findViewById(picker).performClick();
        return shadow.getNextStartedActivity();
    }

    private Intent galleryReturns(Uri uri) {
        // Granted first so that pick actually launches the gallery instead of asking for
        // permission.
        shadowOf(app).grantPermissions(STORAGE);
        // Returns the follow-up intent: a crop intent when the URI resolves, otherwise null.
        shadow.receiveResult(pick(R.id.imgGallery), Activity.RESULT_OK, new Intent().setData(uri));
        return shadow.getNextStartedActivity();
    }

    /** 200x100, red on the left half, blue on the right. */
    private String writeJpeg(String name, int orientation) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLUE);
        // The clip limits the next fill to x 0–99, leaving the right half blue.
        canvas.clipRect(0, 0, 100, 100);
        canvas.drawColor(Color.RED);
        String path = ImageHelper.saveBitmapAppFolder(bitmap, app, name);
        // The orientation tag is written after saving, so the pixels stay as drawn and only the
        // tag says how to turn them.
        ExifInterface exif = new ExifInterface(path);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return path;
    }

    private void awaitFinish(Activity activity) throws InterruptedException {
        // Polls at most 200 times at 25 ms each, about 5 s, idling the main looper so that posted
        // work can finish; on timeout it returns quietly and the caller's assertions decide.
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private CropImageActivity start(String path, int type) {
        // Opens the crop screen directly with the path and type extras, skipping the chooser.
        Intent intent = new Intent().putExtra("path", path).putExtra("type", type);
        return Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
    }

    private Bitmap shown(Activity activity) {
        return ((BitmapDrawable) ((CropImageView) activity.findViewById(R.id.cropImageView)).getDrawable()).getBitmap();
    }

    private boolean redAt(Bitmap bitmap, int x, int y) {
        // Loose thresholds, since JPEG compression blurs the exact colours.
        return Color.red(bitmap.getPixel(x, y)) > 200 && Color.blue(bitmap.getPixel(x, y)) < 60;
    }

    @Test
    public void startsFromLauncherWithItsViews() {
        assertEquals(ChooseImagesActivity.class.getName(), launcher.getComponent().getClassName());
        for (int id : new int[]{R.id.imgUserImageFirst, R.id.imgAddImageFirst, R.id.imgBack, R.id.imgNext}) {
            assertTrue(activity.findViewById(id).isShown());
        }
    }

    @Test
    public void addButtonAndDoubleTapOnSlotShowPickDialog() {
        activity.findViewById(R.id.imgAddImageFirst).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        View slot = activity.findViewById(R.id.imgUserImageFirst);
        // Times 0 and 200 give ACTION_DOWN, 50 and 150 give ACTION_UP, all at the slot's centre,
        // so two presses start 200 ms apart.
        for (int time : new int[]{0, 50, 150, 200}) {
            int action = time % 100 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP;
            slot.dispatchTouchEvent(MotionEvent.obtain(0, time, action, slot.getWidth() / 2f, slot.getHeight() / 2f, 0));
        }
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void cameraWritesIntoProviderFileThenCropsAndWithoutCameraShowsToast() {
        shadowOf(app).grantPermissions(STORAGE);
        // Storage is granted but the camera feature is not, so no intent starts and only the
        // noCamera toast appears.
        assertNull(pick(R.id.imgCamera));
        assertEquals(app.getString(R.string.noCamera), ShadowToast.getTextOfLatestToast());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Intent capture = pick(R.id.imgCamera);
        // The result data is null because the capture intent gives the camera a file to write to
        // rather than expecting data back.
        shadow.receiveResult(capture, Activity.RESULT_OK, null);
        File photo = new File(shadow.getNextStartedActivity().getStringExtra("path"));
        assertTrue(photo.exists());
        // The EXTRA_OUTPUT handed to the camera must be the FileProvider URI of the very file
        // later passed to the crop screen.
        assertEquals(FileProvider.getUriForFile(app, app.getString(R.string.app_id_string), photo), capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
    }

    @Test
    public void galleryUriResolvesToFilePathOrClosesScreen() throws Exception {
        String path = writeJpeg("picked.jpg", 0);
        // A content URI resolved through Gallery's DATA column and a plain file URI must both
        // yield the same path.
        Intent crop = galleryReturns(Uri.parse("content://gallery" + path));
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(path, crop.getStringExtra("path"));
        assertEquals(path, galleryReturns(Uri.fromFile(new File(path))).getStringExtra("path"));

        // A missing file gives an empty cursor, which sends the activity down its error path: a
        // toast, then finish.
        assertNull(galleryReturns(Uri.parse("content://gallery/no/such.jpg")));
        assertEquals("Something went wrong!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storagePermissionIsAskedThenGrantReopensChosenPicker() {
        // Without storage permission the gallery is not launched; STORAGE is requested instead.
        pick(R.id.imgGallery);
        assertNull(shadow.getNextStartedActivity());
        assertArrayEquals(STORAGE, shadow.getLastRequestedPermission().requestedPermissions);
        // Request code 1 with empty result arrays must start nothing.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertNull(shadow.getNextStartedActivity());

        shadowOf(app).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("image/*", shadow.getNextStartedActivity().getType());
    }

    @Test
    public void cropResultOfFirstSlotOpensEditorWithPicture() throws Exception {
        Intent cropIntent = galleryReturns(Uri.parse("content://gallery" + writeJpeg("crop.jpg", 0)));
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        crop.findViewById(R.id.imgNext).performClick();
        // A dialog is shown while the crop is saved, and the result arrives only after the
        // activity finishes.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        awaitFinish(crop);
        Intent result = shadowOf(crop).getResultIntent();
        // The crop is saved as resultImage1.jpeg in the app's files directory.
        assertEquals(new File(crop.getFilesDir(), "resultImage1.jpeg").getPath(), result.getStringExtra("resultImage"));

        shadow.receiveResult(cropIntent, shadowOf(crop).getResultCode(), result);
        // Feeding the crop result back must start the editor, which decodes the saved crop.
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, shadow.getNextStartedActivity()).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.imgEditImage)).getDrawable()).getBitmap();
        assertEquals(100, shown.getWidth());
        assertEquals(100, shown.getHeight());

        // The same result tagged with type 2 starts no activity.
        shadow.receiveResult(cropIntent, Activity.RESULT_OK, result.putExtra("type", 2));
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void backClosesScreen() {
        activity.findViewById(R.id.imgBack).performClick();
        assertTrue(activity.isFinishing());
    }

    // Crop screen

    @Test
    public void loadsPictureUpright() throws Exception {
        // A 200x100 image tagged ROTATE_90 is shown 100 wide and 200 tall, with the red left half
        // turned to the top, so (50,20) is red.
        CropImageActivity activity = start(writeJpeg("wide.jpg", ExifInterface.ORIENTATION_ROTATE_90), 1);
        assertEquals(200, shown(activity).getHeight());
        assertTrue(redAt(shown(activity), 50, 20));
    }

    @Test
    public void rotateButtonsTurnPictureAndCropByAbsoluteAngle() throws Exception {
        CropImageActivity activity = start(writeJpeg("plain.jpg", ExifInterface.ORIENTATION_NORMAL), 1);
        CropImageView view = (CropImageView) activity.findViewById(R.id.cropImageView);

        // One right turn makes the shown bitmap 200 tall, with red near the top of the cropped
        // output.
        activity.findViewById(R.id.imgRotateRight).performClick();
        assertEquals(200, shown(activity).getHeight());
        assertTrue(redAt(view.getCroppedImage(), 50, 20));

        // After two left turns the cropped output has red at (50,80), which is what the test name
        // calls turning by absolute angle.
        activity.findViewById(R.id.imgRotateLeft).performClick();
        activity.findViewById(R.id.imgRotateLeft).performClick();
        assertTrue(redAt(view.getCroppedImage(), 50, 80));
    }

    @Test
    public void failedSaveClosesWithCanceled() throws Exception {
        CropImageActivity activity = start(writeJpeg("fail.jpg", ExifInterface.ORIENTATION_NORMAL), 1);
        // A directory at the output path makes the save fail, so the screen must close with
        // RESULT_CANCELED.
        new File(activity.getFilesDir(), "resultImage1.jpeg").mkdirs();
        activity.findViewById(R.id.imgNext).performClick();
        awaitFinish(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void exitDialogKeepsScreenOnNoAndClosesOnYes() throws Exception {
        CropImageActivity activity = start(writeJpeg("exit.jpg", ExifInterface.ORIENTATION_NORMAL), 1);
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnNo).performClick();
        assertFalse(dialog.isShowing() || activity.isFinishing());

        // The dialog captured after back press is clicked again, so imgBack must reshow that same
        // Dialog instance.
        activity.findViewById(R.id.imgBack).performClick();
        dialog.findViewById(R.id.btnOk).performClick();
        assertTrue(activity.isFinishing());
        // Leaving through Yes sets no result intent.
        assertEquals(null, shadowOf(activity).getResultIntent());
    }

    @Test
    public void unreadablePathShowsErrorAndCloses() {
        CropImageActivity activity = start("/no/such.jpg", 1);
        assertEquals("Error loading image", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exifOrientationMapsToDegreesAndDecodeSamplesByPowerOfTwo() throws Exception {
        assertEquals(90, ImageHelper.exifToDegrees(ExifInterface.ORIENTATION_ROTATE_90));
        assertEquals(180, ImageHelper.exifToDegrees(ExifInterface.ORIENTATION_ROTATE_180));
        assertEquals(270, ImageHelper.exifToDegrees(ExifInterface.ORIENTATION_ROTATE_270));
        // Orientation values other than the three rotations, such as a horizontal flip, map to 0.
        assertEquals(0, ImageHelper.exifToDegrees(ExifInterface.ORIENTATION_FLIP_HORIZONTAL));

        String path = writeJpeg("big.jpg", ExifInterface.ORIENTATION_NORMAL);
        // For the 200x100 source, a request of 50x25 lets sampling halve twice, to 50x25.
        assertEquals(50, ImageHelper.decodeSampledBitmapFromFile(path, 50, 25).getWidth());
        // A request of 51x25 stops at one halving, because a second would give a width of 50,
        // below 51, so the width is 100.
        assertEquals(100, ImageHelper.decodeSampledBitmapFromFile(path, 51, 25).getWidth());
        // A request of 200x51 allows no halving, since a height of 50 would be below 51, so the
        // full 200 width is kept.
        assertEquals(200, ImageHelper.decodeSampledBitmapFromFile(path, 200, 51).getWidth());
    }
}
