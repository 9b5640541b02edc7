/*
 * Home screen with three buttons, each opening one screen: the single-photo picker, the
 * multi-photo picker or the saved-videos list.
 */
package com.lornevex.naturevideomaker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Home screen: one photo, several photos, or the videos made so far.
 */
public class LauncherActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);
        findViewById(R.id.btnSingle).setOnClickListener(this);
        findViewById(R.id.btnMultiple).setOnClickListener(this);
        findViewById(R.id.btnMyVideos).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Saved videos is the default, so any clicked view other than the two photo buttons opens
        // it.
        Class<?> target = MySavedVideos.class;
        if (v.getId() == R.id.btnSingle) {
            target = MainActivity.class;
        } else if (v.getId() == R.id.btnMultiple) {
            target = MultipleImageSelect.class;
        }
        startActivity(new Intent(this, target));
    }
}
