/*
 * Callback shared by the app's dialogs: the clicked view and a caller-chosen position.
 */
package com.cyvinor.photolebphotowonder.interfaces;

import android.view.View;

public interface DialogClickListener {

    void onDialogButtonClick(View v, int position);
}
