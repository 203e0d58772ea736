/*
 * A dialog whose Ok and No buttons both pass the clicked view, plus the position fixed at
 * construction, to one listener. It neither dismisses itself nor tells the buttons apart, so the
 * listener checks the view id and closes it.
 */
package com.cyvinor.photolebphotowonder.helper;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.cyvinor.photolebphotowonder.R;
import com.cyvinor.photolebphotowonder.interfaces.DialogClickListener;

public class DialogExit extends Dialog implements View.OnClickListener {
    private DialogClickListener mListener;
    private int mPosition;

    public DialogExit(Context context, DialogClickListener listener, int position) {
        super(context);
        mListener = listener;
        mPosition = position;
        setContentView(R.layout.dialog_exit);
        findViewById(R.id.btnOk).setOnClickListener(this);
        findViewById(R.id.btnNo).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        mListener.onDialogButtonClick(v, mPosition);
    }
}
