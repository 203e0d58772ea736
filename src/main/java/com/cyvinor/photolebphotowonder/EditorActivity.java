/*
 * Shows the picture whose path is stored under bitmapPathFirst in MY_PREF, decoded through
 * ImageHelper at the WIDTH and HEIGHT kept in SCREEN_SIZE, so the bitmap is scaled to the screen
 * rather than loaded at full size.
 */
package com.cyvinor.photolebphotowonder;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ImageView;

import com.cyvinor.photolebphotowonder.helper.ImageHelper;

public class EditorActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);

        SharedPreferences screenSize = getSharedPreferences("SCREEN_SIZE", MODE_PRIVATE);
        // If the key was never written, path is null and both sizes fall back to 0; the decode
        // helper receives these as they are.
        String path = getSharedPreferences("MY_PREF", MODE_PRIVATE).getString("bitmapPathFirst", null);
        ImageView imgEditImage = findViewById(R.id.imgEditImage);
        imgEditImage.setImageBitmap(ImageHelper.decodeSampledBitmapFromFile(path, screenSize.getInt("WIDTH", 0), screenSize.getInt("HEIGHT", 0)));
    }
}
