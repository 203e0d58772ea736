/*
 * Shows the image named by the intent's "path" extra in a square crop view, lets the user rotate
 * it in 90° steps, and saves the crop as a JPEG in the app folder. Init shrinks the image to
 * screen size and applies its EXIF rotation before showing it. Next runs AsyncHelperSave, which
 * writes the file "resultImage" plus the type in the background and returns the saved path and the
 * type with RESULT_OK. The okPressed flag decides whether back closes the screen or first shows
 * the exit confirmation dialog.
 */
package com.cyvinor.photolebphotowonder;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.cyvinor.photolebphotowonder.helper.DialogExit;
import com.cyvinor.photolebphotowonder.helper.ImageHelper;
import com.cyvinor.photolebphotowonder.interfaces.DialogClickListener;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.IOException;

public class CropImageActivity extends Activity implements View.OnClickListener, DialogClickListener {
	
	private ImageView imgBack, imgRotateLeft, imgRotateRight, imgNext;
	private int SCREEN_WIDTH = 0, SCREEN_HEIGHT = 0;
	private CropImageView mCropImageView;
	private DialogExit dialogExit;
	/**
	 * Rotation adds up across taps: two right taps give 180, then a left tap gives 90. The value
	 * is never wrapped, so it can drop below 0 or go past 360.
	 */
	private int angle = 0;
	private ProgressDialog mProgressDialog;
	/**
	 * While false, onBackPressed shows dialogExit instead of finishing; Next, the dialog's OK
	 * button and a finished save set it to true.
	 */
	private boolean okPressed = false;
	private int type = 1;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop_image);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Init();
	}

	private void Init() {
		type = getIntent().getIntExtra("type", 1);
		mCropImageView = findViewById(R.id.cropImageView);
		mCropImageView.setAspectRatio(1, 1);
		dialogExit = new DialogExit(this, this, 1);

		imgBack = findViewById(R.id.imgBack);
		imgBack.setOnClickListener(this);

		imgRotateLeft = findViewById(R.id.imgRotateLeft);
		imgRotateLeft.setOnClickListener(this);

		imgRotateRight = findViewById(R.id.imgRotateRight);
		imgRotateRight.setOnClickListener(this);

		imgNext = findViewById(R.id.imgNext);
		imgNext.setOnClickListener(this);

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		SCREEN_WIDTH = displayMetrics.widthPixels;
		SCREEN_HEIGHT = displayMetrics.heightPixels;
		// The screen size must be read before checkRotation, which uses it as the decode limit; it
		// is also stored in the "SCREEN_SIZE" preferences.
		getSharedPreferences("SCREEN_SIZE", MODE_PRIVATE).edit().putInt("WIDTH", SCREEN_WIDTH).apply();
		getSharedPreferences("SCREEN_SIZE", MODE_PRIVATE).edit().putInt("HEIGHT", SCREEN_HEIGHT).apply();

		try {
			mCropImageView.setImageBitmap(checkRotation(getIntent().getStringExtra("path")));
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "Error loading image", Toast.LENGTH_SHORT).show();
			finish();
		}

		mProgressDialog = new ProgressDialog(this, R.style.MyDialog);
		mProgressDialog.setMessage("Please wait...");
		mProgressDialog.setCancelable(false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgBack:
			okPressed = false;
			onBackPressed();
			break;
		case R.id.imgRotateLeft:
			angle -= 90;
			mCropImageView.setRotatedDegrees(angle);
			break;
		case R.id.imgRotateRight:
			angle += 90;
			mCropImageView.setRotatedDegrees(angle);
			break;
		case R.id.imgNext:
			okPressed = true;
			new AsyncHelperSave().execute(mCropImageView.getCroppedImage());
			break;
		}
	}

	@Override
	public void onDialogButtonClick(View v, int position) {
		if (v.getId() == R.id.btnNo) {
			dialogExit.dismiss();
		} else if (v.getId() == R.id.btnOk) {
			// Leaving through the dialog sets no result, so the caller receives RESULT_CANCELED.
			okPressed = true;
			onBackPressed();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissing both dialogs here keeps them from outliving the window of an activity that is
		// being destroyed.
		if (dialogExit != null)
			dialogExit.dismiss();
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
	}

	@Override
	public void onBackPressed() {
		if (!okPressed) {
			dialogExit.show();
		} else {
			System.gc();
			Runtime.getRuntime().gc();
			finish();
		}
	}

	private class AsyncHelperSave extends AsyncTask<Bitmap, Void, String> {
		@Override
		protected String doInBackground(Bitmap... bitmaps) {
			try {
				// Any exception or OutOfMemoryError turns into the string "Error", which
				// onPostExecute checks for in place of a path.
				return ImageHelper.saveBitmapAppFolder(bitmaps[0], CropImageActivity.this, "resultImage" + type + ".jpeg");
			} catch (Exception e) {
				return "Error";
			} catch (OutOfMemoryError e) {
				return "Error";
			}
		}

		@Override
		protected void onPreExecute() {
			mProgressDialog.show();
		}

		@Override
		protected void onPostExecute(String s) {
			if (s.equals("Error")) {
				setResult(RESULT_CANCELED, new Intent());
				finish();
			} else {
				Intent i = new Intent();
				i.putExtra("resultImage", s);
				i.putExtra("type", type);
				setResult(RESULT_OK, i);
				mCropImageView.getCroppedImage().recycle();
				mProgressDialog.dismiss();
				// okPressed is already true from the Next tap, so this call finishes the screen
				// and delivers the result.
				onBackPressed();
			}
		}
	}
	
	
	private Bitmap checkRotation(String path) {
		// Example: an 800×600 decode whose EXIF angle comes out as 90 degrees is returned as a
		// 600×800 bitmap. If the EXIF data cannot be read, an unrotated copy is returned instead.
		Bitmap bitmap = ImageHelper.decodeSampledBitmapFromFile(path, SCREEN_WIDTH, SCREEN_HEIGHT);
		try {
			final ExifInterface exifInterface = new ExifInterface(path);
			final int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			final int rotation = ImageHelper.exifToDegrees(orientation);
			Log.e("rotation", String.valueOf(rotation));

			Matrix matrix = new Matrix();
			matrix.postRotate(rotation);

			return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		} catch (IOException e) {
			e.printStackTrace();
			Matrix matrix = new Matrix();
			matrix.postRotate(0);
			return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
	}
}
