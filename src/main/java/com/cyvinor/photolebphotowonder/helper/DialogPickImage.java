/*
 * Picker dialog with camera and gallery icons that passes each click to the listener with the
 * clicked view and a fixed position of 0. The listener tells the icons apart by view id and must
 * dismiss the dialog itself.
 */
package com.cyvinor.photolebphotowonder.helper;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.cyvinor.photolebphotowonder.R;
import com.cyvinor.photolebphotowonder.interfaces.DialogClickListener;

public class DialogPickImage extends Dialog implements View.OnClickListener {
    private DialogClickListener mListener;

    public DialogPickImage(Context context, DialogClickListener listener) {
        super(context);
        mListener = listener;
        setContentView(R.layout.dialog_pick_image);
        findViewById(R.id.imgCamera).setOnClickListener(this);
        findViewById(R.id.imgGallery).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        mListener.onDialogButtonClick(v, 0);
    }
}
