/*
 * Loads the FFmpeg binary on creation, shows the photo count and total length, and lets the user
 * pick music through MusicActivity. Done starts SlidesTask, which renders every selected image
 * into a numbered square PNG in the cache. On success, makeVideo runs an FFmpeg command that shows
 * each slide for SECONDS, adds the looped song when one is set and encodes slideshow.mp4, then
 * passes its path and duration to VideoEffect. A decode or FFmpeg failure goes to failed(), which
 * enables Done again for a retry.
 */
package com.lornevex.NatureActivities.NatureEffectActivities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.lornevex.naturevideomaker.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Makes the slideshow: EditState.selectedImages in order, each SECONDS long at one square size,
 * with musicPath as sound when set, then opens VideoEffect with the video.
 */
public class MultipleImageEditor extends Activity {

    private static final int SIZE = 640, SECONDS = 3, PICK_MUSIC = 99;
    private static final String TAG = "MultipleImageEditor";
    /**
     * Static, so it outlives this activity; showMusic reads it at creation and again when the
     * music picker returns.
     */
    public static String musicPath;

    private FFmpeg ffmpeg;
    Button musicButton, doneButton;
    TextView musicText, progressText;
    File slideDir;
    String outputPath;
    int duration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multiple_editor);
        musicButton = findViewById(R.id.btnMusic);
        doneButton = findViewById(R.id.btnDone);
        musicText = findViewById(R.id.txtMusic);
        progressText = findViewById(R.id.txtProgress);
        // Fixed at creation from the list size: 5 photos give 15 seconds. It later caps the video
        // length through -t and scales the progress percentage.
        duration = EditState.selectedImages.size() * SECONDS;
        ((TextView) findViewById(R.id.txtInfo)).setText(EditState.selectedImages.size() + " photos, " + duration + " seconds");
        showMusic();

        ffmpeg = FFmpeg.getInstance(this);
        try {
            // loadBinary answers asynchronously, and a load failure disables Done through
            // notSupported.
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onFailure() {
                    notSupported();
                }

                @Override
                public void onSuccess() {
                    Log.d(TAG, "ffmpeg loaded");
                }
            });
        } catch (FFmpegNotSupportedException e) {
            notSupported();
        }

        musicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(MultipleImageEditor.this, MusicActivity.class), PICK_MUSIC);
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so a second tap cannot start a second run while slides are being
                // written; failed() enables it again.
                doneButton.setEnabled(false);
                progressText.setText("Preparing photos...");
                new SlidesTask().execute();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is ignored; the label is refreshed from musicPath whether or not a song
        // was chosen.
        if (requestCode == PICK_MUSIC) {
            showMusic();
        }
    }

    private void showMusic() {
        musicText.setText(musicPath == null ? "No music" : "Music: " + new File(musicPath).getName());
    }

    private void notSupported() {
        doneButton.setEnabled(false);
        Toast.makeText(this, "Device Not Supported", Toast.LENGTH_LONG).show();
    }

    private void failed() {
        progressText.setText("");
        doneButton.setEnabled(true);
        Toast.makeText(this, "Could not make the video", Toast.LENGTH_LONG).show();
    }

    // Writes each image as slide_NNN.png, fitted (black borders) into SIZE x SIZE.
    private class SlidesTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            // Old slides are deleted first so an earlier, longer run cannot extend the numbered
            // sequence FFmpeg reads: after 5 photos and then 3, slide_003 and slide_004 would
            // otherwise remain.
            slideDir = new File(getCacheDir(), "slides");
            slideDir.mkdirs();
            for (File old : slideDir.listFiles()) {
                old.delete();
            }
            try {
                for (int i = 0; i < EditState.selectedImages.size(); i++) {
                    // Index i gives the name slide_000.png onward, which matches the
                    // slide_%03d.png input pattern. Any image that fails ends the loop, and the
                    // whole task returns false.
                    writeSlide(Uri.parse(EditState.selectedImages.get(i)),
                            new File(slideDir, String.format(Locale.US, "slide_%03d.png", i)));
                }
                return true;
            } catch (IOException e) {
                Log.e(TAG, "slide failed", e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            if (ok) {
                makeVideo();
            } else {
                failed();
            }
        }
    }

    private void writeSlide(Uri uri, File out) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass fills only outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        decode(uri, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // The sample size doubles while both sides divided by the next size stay at least SIZE.
        // For 4000x3000, 2 gives 2000x1500 and 4 gives 1000x750, while 8 would give 500, below
        // 640, so it stops at 4.
        while (options.outWidth / (options.inSampleSize * 2) >= SIZE && options.outHeight / (options.inSampleSize * 2) >= SIZE) {
            options.inSampleSize *= 2;
        }
        Bitmap source = decode(uri, options);
        if (source == null) {
            throw new IOException("Cannot decode " + uri);
        }
        Bitmap slide = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(slide);
        canvas.drawColor(Color.BLACK);
        // The smaller ratio makes the whole image fit, with black on the other axis: 1000x750
        // gives scale 0.64, a 640x480 image and top 80.
        float scale = Math.min((float) SIZE / source.getWidth(), (float) SIZE / source.getHeight());
        int w = Math.round(source.getWidth() * scale), h = Math.round(source.getHeight() * scale);
        int left = (SIZE - w) / 2, top = (SIZE - h) / 2;
        canvas.drawBitmap(source, null, new Rect(left, top, left + w, top + h), new Paint(Paint.FILTER_BITMAP_FLAG));
        FileOutputStream stream = new FileOutputStream(out);
        slide.compress(Bitmap.CompressFormat.PNG, 100, stream);
        stream.close();
        source.recycle();
        slide.recycle();
    }

    private Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
        // Each decode opens a fresh stream because the bounds pass has already read from the first
        // one.
        InputStream in = getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    private void makeVideo() {
        outputPath = new File(getCacheDir(), "slideshow.mp4").getAbsolutePath();
        ArrayList<String> cmd = new ArrayList<String>();
        cmd.add("-y");
        cmd.add("-framerate");
        // An input rate of 1/SECONDS makes each image one frame lasting SECONDS; fps=25 below
        // repeats frames up to a normal rate.
        cmd.add("1/" + SECONDS);
        cmd.add("-i");
        cmd.add(new File(slideDir, "slide_%03d.png").getPath());
        if (musicPath != null && new File(musicPath).exists()) {
            // The song loops and -t cuts it, so the sound always spans the whole video.
            cmd.add("-stream_loop");
            cmd.add("-1");
            cmd.add("-i");
            cmd.add(musicPath);
            cmd.add("-c:a");
            cmd.add("aac");
        }
        String[] rest = {"-vf", "fps=25", "-c:v", "libx264", "-preset", "ultrafast",
                "-pix_fmt", "yuv420p", "-t", String.valueOf(duration), outputPath};
        for (String arg : rest) {
            cmd.add(arg);
        }
        try {
            ffmpeg.execute(cmd.toArray(new String[0]), new ExecuteBinaryResponseHandler() {
                @Override
                public void onStart() {
                    progressText.setText("Making video... 0 %");
                }

                @Override
                public void onProgress(String line) {
                    int at = line.indexOf("time=");
                    if (at < 0) {
                        return;
                    }
                    try {
                        // FFmpeg progress lines carry time=HH:MM:SS.xx, and the eleven characters
                        // after "time=" are split on colons: 00:00:07.52 gives 7.52 seconds, which
                        // is 50 % of a 15-second video.
                        String[] t = line.substring(at + 5, at + 16).split(":");
                        float seconds = Integer.parseInt(t[0]) * 3600 + Integer.parseInt(t[1]) * 60 + Float.parseFloat(t[2]);
                        progressText.setText("Making video... " + Math.min(100, (int) (seconds * 100 / duration)) + " %");
                    } catch (NumberFormatException | IndexOutOfBoundsException e) {
                        Log.d(TAG, line);
                    }
                }

                @Override
                public void onSuccess(String output) {
                    Intent intent = new Intent(MultipleImageEditor.this, VideoEffect.class);
                    intent.putExtra("path", outputPath);
                    intent.putExtra("duration", duration);
                    startActivity(intent);
                    // finish removes this editor from the back stack, so going back from
                    // VideoEffect does not return here.
                    finish();
                }

                @Override
                public void onFailure(String output) {
                    Log.e(TAG, output);
                    failed();
                }

                @Override
                public void onFinish() {
                    Log.d(TAG, "ffmpeg finished");
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // Thrown when the shared FFmpeg instance is still running a command; it is treated as
            // a failure so Done is enabled again.
            failed();
        }
    }
}
