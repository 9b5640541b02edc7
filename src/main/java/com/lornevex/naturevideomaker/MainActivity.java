/*
 * Has no layout of its own: on creation it launches the system content picker for one image,
 * decodes the result into the static selectedBitmap, sets EditState.mode to 0 and starts
 * EditImageActivity. It finishes after every result, so going back from the editor skips this
 * screen.
 */
package com.lornevex.naturevideomaker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Toast;

import com.lornevex.NatureActivities.NatureEffectActivities.EditState;

import java.io.IOException;
import java.io.InputStream;

/**
 * Single-photo start: asks the system for one image, keeps it in selectedBitmap and opens
 * EditImageActivity in mode 0. A cancelled pick just closes this screen.
 */
public class MainActivity extends Activity {

    private static final int PICK_IMAGE = 1;
    public static Bitmap selectedBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        startActivityForResult(pick, PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or an empty result skips decoding and falls through to finish.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Bitmap bitmap = null;
            try {
                InputStream in = getContentResolver().openInputStream(data.getData());
                // The image is decoded at full size; decodeStream gives null for data it cannot
                // read, which leads to the toast.
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (bitmap != null) {
                selectedBitmap = bitmap;
                EditState.mode = 0;
                startActivity(new Intent(this, EditImageActivity.class));
            } else {
                Toast.makeText(this, "Could not open this image", Toast.LENGTH_LONG).show();
            }
        }
        finish();
    }
}
