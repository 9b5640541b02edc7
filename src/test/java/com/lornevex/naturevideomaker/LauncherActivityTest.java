/*
 * Runs the launcher activity under Robolectric, renders its window into an ARGB bitmap written to
 * target/launcher.png, and then checks each of its three buttons: the label, the visibility, and
 * which activity a click starts.
 */
package com.lornevex.naturevideomaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/** Job 1, and the README's start command: the launcher shows, is drawn to a PNG, and each button opens its screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherActivityTest {

    @Test
    public void launcherShowsThreeButtonsThatOpenTheirScreens() throws Exception {
        // setup() takes the activity through create, start, resume and visible, so the decor view
        // is attached before its width and height are used to size the bitmap.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        View root = launcher.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target/launcher.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality 100 has no effect; the length check below only shows
            // that bytes were written.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Launcher screen written to " + png);
        assertTrue(png.length() > 0);

        // The three arrays run in parallel: index i pairs a button id with its expected label and
        // with the activity class its click must start.
        int[] ids = {R.id.btnSingle, R.id.btnMultiple, R.id.btnMyVideos};
        String[] labels = {"Single photo", "Multiple photos", "My videos"};
        Class<?>[] screens = {MainActivity.class, MultipleImageSelect.class, MySavedVideos.class};
        for (int i = 0; i < ids.length; i++) {
            Button button = launcher.findViewById(ids[i]);
            assertEquals(labels[i], button.getText().toString());
            assertEquals(View.VISIBLE, button.getVisibility());
            button.performClick();
            // getNextStartedActivity removes the intent it returns, so each pass of the loop reads
            // the intent of its own click.
            assertEquals(screens[i].getName(),
                    shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
