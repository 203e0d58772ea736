/*
 * Imitates the cropper view. getCroppedImage here always returns the largest centred rectangle of
 * the set aspect ratio, whereas the library crops the crop window the user drags.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Stand-in for the image cropper library's view, which no registry here serves: it shows the
 * picture at the set angle and crops its largest centred rectangle of the set aspect ratio.
 */
public class CropImageView extends ImageView {
    private Bitmap mBitmap;
    private int mDegrees = 0;
    private int mAspectX = 1, mAspectY = 1;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(int aspectX, int aspectY) {
        mAspectX = aspectX;
        mAspectY = aspectY;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        super.setImageBitmap(rotated());
    }

    public void setRotatedDegrees(int degrees) {
        mDegrees = degrees;
        super.setImageBitmap(rotated());
    }

    public Bitmap getCroppedImage() {
        Bitmap turned = rotated();
        int width = Math.min(turned.getWidth(), turned.getHeight() * mAspectX / mAspectY);
        int height = width * mAspectY / mAspectX;
        Bitmap cropped = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(cropped).drawBitmap(turned, (width - turned.getWidth()) / 2f, (height - turned.getHeight()) / 2f, null);
        return cropped;
    }

    private Bitmap rotated() {
        Matrix matrix = new Matrix();
        matrix.postRotate(mDegrees);
        return Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);
    }
}
