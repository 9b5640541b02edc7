/*
 * Plays a chosen video on a loop and lays a remotely listed GIF effect, stickers, text images and
 * a frame over it, then renders the result into a new MP4 with FFmpeg. onCreate loads the FFmpeg
 * binary, starts playback and fetches the GIF list in the background. Picking an effect downloads
 * that GIF for preview. Done first captures the sticker layer to a PNG. It then merges the video,
 * the GIF and that PNG in one FFmpeg command, whose progress lines drive the on-screen percentage.
 * On success the file goes to the media scanner and, once an interstitial closes, to
 * DisplayCreatedVideo. EffectActivity.selectedEffect, overlayBitmap and gifFile are shared state
 * that decide which branch each step takes.
 */
package com.lornevex.NatureActivities.NatureEffectActivities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.lornevex.naturevideomaker.AddTextToImage;
import com.lornevex.naturevideomaker.DisplayCreatedVideo;
import com.lornevex.naturevideomaker.InterstitialAdManager;
import com.lornevex.naturevideomaker.MainActivity;
import com.lornevex.naturevideomaker.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class VideoEffect extends Activity {

    GifImageView gifView;
    RelativeLayout mainLayout;
    ImageView effectsButton, backButton, doneButton, textButton, stickerButton, frameButton;
    String videoPath, outputVideoPath;
    /**
     * Length in whole seconds. It starts from the Intent extra and is replaced by the player's
     * value once the video is prepared; it sets the FFmpeg -t limit and is the divisor for
     * progress percentages.
     */
    int duration;
    VideoView videoView;
    RecyclerView stickerRecycler, frameRecycler;
    FrameLayout stickerContainer;
    StickerView selectedSticker;
    String[] stickerFiles = null, frameFiles = null;
    RecyclerView.LayoutManager stickerLayoutManager, frameLayoutManager;
    StickerAdapter stickerAdapter;
    FrameAdapter frameAdapter;
    ArrayList<StickerView> stickers = new ArrayList<>();
    RelativeLayout progressLayout;

    Dialog loadingDialog;
    TextView titleText, percentText;
    private ArrayList<View> addedViews;

    /**
     * Shared bitmap slot: loadSticker and applyFrame write it, and addSticker places whatever it
     * holds at the time, including after the text screen returns.
     */
    public static Bitmap overlayBitmap;
    /**
     * PNG of the captured sticker layer; set to null when the last save failed, and
     * mergeGifWithVideo reads its path as the third FFmpeg input.
     */
    File savedImageFile;
    ImageView frameImageView;
    /**
     * Full GIF URLs in the server's order, so an effect index from EffectActivity is used directly
     * as a position here.
     */
    private ArrayList<String> gifUrls = new ArrayList<String>(0);
    /**
     * Most recently downloaded effect GIF; null before any download and after a failed one.
     */
    File gifFile;
    String gifPath;
    /**
     * Which entry of gifUrls Done downloads when no effect has been picked; it stays 0 until an
     * effect result sets it.
     */
    int selectedIndex = 0;

    private FFmpeg ffmpeg;
    TextView progressText;
    int screenWidth;
    private final String TAG = MainActivity.class.getSimpleName();

    String overlayImagePath;

    /**
     * Last percentage computed, returned again for FFmpeg output lines that carry no time field.
     */
    int lastProgress = 0;
    /**
     * Matches an FFmpeg status token such as time=00:01:30.50 in a progress line.
     */
    String timeRegex = "\\btime=\\b\\d\\d:\\d\\d:\\d\\d.\\d\\d";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videoeffect);
        // Keeps the screen awake while the preview loops and the encode runs.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        gifView = findViewById(R.id.dancer);


        mainLayout = findViewById(R.id.mainrl);
        effectsButton = findViewById(R.id.btneffects1);
        backButton = findViewById(R.id.bck);
        doneButton = findViewById(R.id.btndone);
        progressLayout = findViewById(R.id.rl_prog);
        textButton = findViewById(R.id.btn_text);
        stickerButton = findViewById(R.id.btn_sticker);
        frameButton = findViewById(R.id.btn_frame);
        frameImageView = findViewById(R.id.imgframe);
        stickerRecycler = findViewById(R.id.recycler_view_sticker);
        frameRecycler = findViewById(R.id.recycler_view_frame);
        // Both lists scroll horizontally and get a fresh adapter each time their button is tapped.
        stickerRecycler.setHasFixedSize(true);
        frameRecycler.setHasFixedSize(true);
        stickerLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        stickerRecycler.setLayoutManager(stickerLayoutManager);
        frameLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        frameRecycler.setLayoutManager(frameLayoutManager);
        stickerContainer = findViewById(R.id.fl);
        // A tap on empty space in the sticker layer takes the current sticker out of edit mode.
        stickerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedSticker != null) {
                    selectedSticker.setInEdit(false);
                }
            }
        });

        addedViews = new ArrayList<View>();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;

        loadFfmpeg();

        loadingDialog = new Dialog(this);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.setCancelable(false);
        loadingDialog.setContentView(R.layout.percentdialog);
        loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        titleText = loadingDialog.findViewById(com.yalantis.ucrop.R.id.text);
        percentText = loadingDialog.findViewById(R.id.txtperc);
        Typeface typeFace = Typeface.createFromAsset(getAssets(), "MontserratAlternates-Regular.ttf");
        titleText.setTypeface(typeFace);
        percentText.setTypeface(typeFace);

        LinearLayout popupLayout = loadingDialog.findViewById(R.id.mainpop);

        // Scales a width given for a 1080-pixel-wide design, 100 px narrower than the base width,
        // to the real screen width.
        int popupBaseWidth = ScreenUtils.getBaseWidth() - 100;
        int popupWidth = (getResources().getDisplayMetrics().widthPixels * popupBaseWidth) / 1080;
        FrameLayout.LayoutParams popupParams = new FrameLayout.LayoutParams(popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupParams.gravity = Gravity.CENTER;
        popupLayout.setLayoutParams(popupParams);

        // Both sides are multiplied by screenWidth, which equals widthPixels. On 1080x1920 this
        // gives 1080x1080, and on 720x1280 it gives 480x480 (720*720/1080 and 1280*720/1920).
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams((getResources().getDisplayMetrics().widthPixels * screenWidth) / 1080, (getResources().getDisplayMetrics().heightPixels * screenWidth) / 1920);

        param.gravity = Gravity.CENTER;
        mainLayout.setLayoutParams(param);

        videoView = findViewById(R.id.vv);
        // Requires extras with a "path" string and a "duration" int; getExtras() returns null when
        // the Intent has no extras.
        videoPath = getIntent().getExtras().getString("path");
        duration = getIntent().getExtras().getInt("duration");
        progressText = findViewById(R.id.txt);
        Typeface typeFace1 = Typeface.createFromAsset(getAssets(), "MontserratAlternates-Regular.ttf");
        progressText.setTypeface(typeFace1);

        videoView.setVideoPath(videoPath);
        videoView.requestFocus();
        videoView.start();



        // -1 means no effect has been picked yet in this session. Done then downloads gifUrls at
        // selectedIndex, which is the entry previewed when the list loads.
        EffectActivity.selectedEffect = -1;
        // The GIF list is only fetched when Wi-Fi or mobile data is connected; otherwise gifUrls
        // stays empty and Done only shows "Wait...".
        if (isInternetConnected()) {
            new GifListTask().execute(new String[0]);
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection", Toast.LENGTH_LONG).show();
        }


        // Same width-squared sizing as the main layout, shared by the video and the GIF preview so
        // the two stay stacked at equal size.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((getResources().getDisplayMetrics().widthPixels * screenWidth) / 1080, (getResources().getDisplayMetrics().heightPixels * screenWidth) / 1920);

        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoView.setLayoutParams(lp);
        gifView.setLayoutParams(lp);

        // Restarts playback at the end; onPrepared also sets looping, so both paths keep the
        // preview repeating.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                videoView.start();
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Integer division truncates, so a 15500 ms clip gives 15 seconds.
                duration = mp.getDuration() / 1000;
                mp.setLooping(true);
                videoView.seekTo(0);
            }
        });


        // Sizes the tool buttons from a 194x161 design on 1080x1920; on 720x1280 this gives
        // 129x107.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams((getResources().getDisplayMetrics().widthPixels * 194) / 1080, (getResources().getDisplayMetrics().heightPixels * 161) / 1920);
        buttonParams.gravity = Gravity.CENTER;
        effectsButton.setLayoutParams(buttonParams);
        textButton.setLayoutParams(buttonParams);
        stickerButton.setLayoutParams(buttonParams);
        frameButton.setLayoutParams(buttonParams);

        effectsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(VideoEffect.this, EffectActivity.class);
                // Request code 222 is handled in onActivityResult by downloading the chosen
                // effect's GIF.
                startActivityForResult(i, 222);
            }
        });

        textButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(VideoEffect.this, AddTextToImage.class);
                // Request code 111 makes onActivityResult add overlayBitmap as a new sticker.
                startActivityForResult(i, 111);
            }
        });

        stickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the sticker list and always hides the frame list, so at most one list is
                // visible.
                if (stickerRecycler.getVisibility() == View.VISIBLE) {
                    stickerRecycler.setVisibility(View.GONE);
                } else {
                    stickerRecycler.setVisibility(View.VISIBLE);
                }
                frameRecycler.setVisibility(View.GONE);
                try {
                    // Asset names are re-read on each tap; if listing fails, stickerFiles keeps
                    // its previous value.
                    stickerFiles = getAssets().list("sticker");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                stickerAdapter = new StickerAdapter(VideoEffect.this, stickerFiles);
                stickerRecycler.setAdapter(stickerAdapter);
            }
        });


        frameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (frameRecycler.getVisibility() == View.VISIBLE) {
                    frameRecycler.setVisibility(View.GONE);
                } else {
                    frameRecycler.setVisibility(View.VISIBLE);
                }
                stickerRecycler.setVisibility(View.GONE);
                try {
                    frameFiles = getAssets().list("frames");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                frameAdapter = new FrameAdapter(VideoEffect.this, frameFiles);
                frameRecycler.setAdapter(frameAdapter);
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoPath != null) {
                    if (selectedSticker != null) {
                        selectedSticker.setInEdit(false);
                    }
                    // The selected sticker leaves edit mode first, so the capture shows it in its
                    // non-edit state.
                    Bitmap merged = captureLayout(stickerContainer);
                    saveBitmap(merged);
                    if (savedImageFile == null) return;// saveBitmap could not write it
                    if (videoView != null) {
                        videoView.pause();
                    }
                    // With no effect picked, the GIF must still be downloaded, and the merge
                    // starts from onDownloadFinished. With an effect picked, onActivityResult has
                    // already downloaded it and the merge starts here.
                    if (EffectActivity.selectedEffect == -1) {
                        if(gifUrls.size() > 0) {
                            new GifDownloadTask().execute(new String[]{gifUrls.get(selectedIndex)});
                        }
                        else{
                            Toast.makeText(getApplicationContext(), "Wait...", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        if (gifFile != null) {
                            gifPath = gifFile.getPath();
                            mergeGifWithVideo();
                        } else {
                            Toast.makeText(getApplicationContext(), "Gif can't save", Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Please upload a photo", Toast.LENGTH_LONG).show();
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // EffectActivity reports its choice through the static selectedEffect rather than the
        // result Intent.
        if (requestCode == 222 && resultCode == RESULT_OK) {
            try {
                selectedIndex = EffectActivity.selectedEffect;
                // An index of -1 passes the size check, and ArrayList.get then throws an
                // IndexOutOfBoundsException that the catch below swallows.
                if (gifUrls.size() > 0 && selectedIndex< gifUrls.size()) {
                    new GifDownloadTask().execute(new String[]{gifUrls.get(selectedIndex)});
                }
                else{
                    Toast.makeText(getApplicationContext(), "Please Apply Effect", Toast.LENGTH_LONG).show();
                }
            } catch (IndexOutOfBoundsException ignored) {

            }
        }
        // The returned Intent is not read; addSticker uses the image in overlayBitmap.
        if (requestCode == 111 && resultCode == RESULT_OK) {
            addSticker();
        }
    }

    /**
     * Resizes the sticker container to the video view's current size and centres it, then copies
     * the container's drawing cache into a new bitmap so the result does not depend on the cache.
     */
    public Bitmap captureLayout(FrameLayout layout) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(videoView.getWidth(), videoView.getHeight());
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        stickerContainer.setLayoutParams(lp);
        layout.setDrawingCacheEnabled(true);
        layout.buildDrawingCache();
        return Bitmap.createBitmap(layout.getDrawingCache(true));
    }

    /**
     * Writes the image as a full-quality PNG to a folder named after app_name on external storage,
     * under a timestamped name. On any failure it nulls savedImageFile so Done stops before
     * merging.
     */
    public void saveBitmap(Bitmap image) {
        String extstoragedir = Environment.getExternalStorageDirectory().getPath() + "/";

        File folders = new File(extstoragedir + getString(R.string.app_name));
        folders.mkdirs();

        // Scaling to the bitmap's own width and height leaves its pixel size unchanged.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(image, image.getWidth(), image.getHeight(), false);
        String fileName = "Image-" + System.currentTimeMillis() + ".png";
        savedImageFile = new File(folders, fileName);
        if (savedImageFile.exists()) {
            savedImageFile.delete();
        }
        try (FileOutputStream out = new FileOutputStream(savedImageFile)) {
            scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            savedImageFile = null;
            Toast.makeText(getApplicationContext(), "Image can't save", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Creates a sticker view from overlayBitmap, fills the container with it, makes it the
     * selected sticker and records it in addedViews and stickers.
     */
    private void addSticker() {
        final StickerView sticker = new StickerView(this);
        sticker.setImageBitmap(overlayBitmap);
        sticker.setOperationListener(new StickerView.StickerOperationListener() {
            @Override
            public void onDelete() {
                // Removes the sticker from addedViews and from the container; the stickers list
                // still holds it.
                addedViews.remove(sticker);
                stickerContainer.removeView(sticker);
            }

            @Override
            public void onSelected(StickerView stickerView) {
                // Moves edit mode from the current selection to the tapped sticker; this relies on
                // selectedSticker being non-null, which selectSticker ensures once any sticker
                // exists.
                selectedSticker.setInEdit(false);
                selectedSticker = stickerView;
                selectedSticker.setInEdit(true);
            }

            @Override
            public void onMoveToTop(StickerView stickerView) {
                // Moves the sticker to the end of addedViews, which is the top position; a sticker
                // already last is left alone.
                int currentIndex = addedViews.indexOf(stickerView);
                if (currentIndex == addedViews.size() - 1) {
                    return;
                }
                View movedSticker = addedViews.remove(currentIndex);
                addedViews.add(addedViews.size(), movedSticker);
            }
        });
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        stickerContainer.addView(sticker, lp);
        addedViews.add(sticker);
        selectSticker(sticker);
        stickers.add(selectedSticker);
    }

    /**
     * Keeps at most one sticker in edit mode by clearing the previous selection before marking the
     * new one.
     */
    private void selectSticker(StickerView currentSticker) {
        if (selectedSticker != null) {
            selectedSticker.setInEdit(false);
        }
        selectedSticker = currentSticker;
        selectedSticker.setInEdit(true);
    }


    /**
     * Returns true when any network reported as WIFI or MOBILE is connected; other network types
     * are not counted.
     */
    private boolean isInternetConnected() {
        ConnectivityManager connectionManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networkInfo = connectionManager.getAllNetworkInfo();
        boolean isWifiConnected = false;
        boolean isMobileConnected = false;
        for (NetworkInfo info : networkInfo)
            if (info.getTypeName().equalsIgnoreCase("WIFI"))
                if (info.isConnected()) {
                    isWifiConnected = true;
                }
        for (NetworkInfo info : networkInfo)
            if (info.getTypeName().equalsIgnoreCase("MOBILE"))
                if (info.isConnected()) {
                    isMobileConnected = true;
                }
        return isWifiConnected || isMobileConnected;
    }

    /**
     * Creates the FFmpeg instance once and loads its binary. Any failure callback or
     * unsupported-device exception leads to a dialog that ends the activity, and other exceptions
     * are only logged.
     */
    private void loadFfmpeg() {
        try {
            if (ffmpeg == null) {
                Log.d(TAG, "ffmpeg : era nulo");
                ffmpeg = FFmpeg.getInstance(this);
            }

            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onFailure() {
                    showUnsupportedDialog();
                }

                @Override
                public void onSuccess() {
                    Log.d(TAG, "ffmpeg : correct Loaded");
                }
            });
        } catch (FFmpegNotSupportedException e) {
            showUnsupportedDialog();
        } catch (Exception e) {
            Log.d(TAG, "EXception no controlada : " + e);
        }
    }

    /**
     * Non-cancelable, so the only way out is OK, which finishes the activity.
     */
    private void showUnsupportedDialog() {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Not Supported")
                .setMessage("Device Not Supported")
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create()
                .show();

    }

    /**
     * Pauses the preview in the background; onResume restarts it only when a video path is known.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (videoView != null) {
            videoView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (videoView != null && videoPath != null) {
            videoView.start();
        }
    }

    /**
     * Decodes the tapped asset from the sticker folder into overlayBitmap and adds it as a new
     * sticker; stickerFiles must already be loaded for position to index into it.
     */
    public void loadSticker(int position) {

        InputStream ims = null;
        try {
            ims = getAssets().open("sticker/" + stickerFiles[position]);
        } catch (IOException e) {
            e.printStackTrace();
        }

        overlayBitmap = BitmapFactory.decodeStream(ims);
        addSticker();

    }

    /**
     * Position 0 removes the frame and clears overlayBitmap; any other position decodes that frame
     * asset into overlayBitmap and shows it over the video.
     */
    public void applyFrame(int position) {

        InputStream ims = null;
        try {
            ims = getAssets().open("frames/" + frameFiles[position]);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (position == 0) {
            overlayBitmap = null;
            frameImageView.setImageBitmap(null);
        } else {
            overlayBitmap = BitmapFactory.decodeStream(ims);
            frameImageView.setImageBitmap(overlayBitmap);
        }
    }

    /**
     * Builds the FFmpeg command that writes a timestamped MP4 into the app_name1 folder. It needs
     * savedImageFile and gifPath set, which both callers check first.
     */
    private void mergeGifWithVideo() {
        String extstoragedir = Environment.getExternalStorageDirectory().getPath() + "/";
        File folders = new File(extstoragedir + getString(R.string.app_name1));
        folders.mkdirs();

        String fileName = "video_" + System.currentTimeMillis() + ".mp4";
        File file = new File(folders, fileName);
        outputVideoPath = file.getAbsolutePath();
        overlayImagePath = savedImageFile.getAbsolutePath();

        List<String> command = new ArrayList<String>();
        // -y overwrites an existing output file without asking.
        command.add("-y");
        // Input order fixes the filter labels: [0] is the video, [1] the GIF and [2] the captured
        // PNG.
        command.add("-i");
        command.add(videoPath);
        // Lets the GIF input repeat as its file's loop setting says, so the -t value below is what
        // bounds the output length.
        command.add("-ignore_loop");
        command.add("0");
        command.add("-i");
        command.add(gifPath);
        command.add("-i");
        command.add(overlayImagePath);
        command.add("-filter_complex");
        // Scales each input to 400x400 with square pixels, lays the GIF over the video at 0,0, and
        // lays the sticker PNG over that result, so stickers end up on top.
        command.add("[0]scale=400:400,setsar=1[0_scalled];[1]scale=400:400,setsar=1[1_scalled];[2]scale=400:400,setsar=1[2_scalled];[0_scalled][1_scalled]overlay=0:0[a1];[a1][2_scalled]overlay=0:0");
        command.add("-c:v");
        command.add("libx264");
        // The output is cut at duration seconds; for a 15-second clip the arguments are -t 15.
        command.add("-t");
        command.add(String.valueOf(duration));
        // libx264 with yuv420p gives a commonly playable H.264 file.
        command.add("-pix_fmt");
        command.add("yuv420p");
        command.add(outputVideoPath);

        String[] cmd = command.toArray(new String[0]);
        runFfmpeg(cmd);
    }

    /**
     * Runs one FFmpeg command asynchronously and reports progress, failure and success on screen.
     * A command that is already running makes execute throw, and that case ends with a toast.
     */
    private void runFfmpeg(final String[] cmd) {
        try {
            ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {

                @Override
                public void onFailure(String message) {
                    Log.d(TAG, "FAILED with output : " + message);
                    // Hides the progress overlay so Back works again.
                    progressLayout.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), "Could not make the video", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onSuccess(String message) {
                    Log.d(TAG, "SUCCESS with output : " + message);
                    // Registers the new file with the media scanner, then after 50 ms shows an
                    // interstitial; only once it closes does the created video open in
                    // DisplayCreatedVideo.
                    scanMediaFile(outputVideoPath, VideoEffect.this);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            InterstitialAdManager.getInstance(). showAd(VideoEffect.this, new InterstitialAdManager.AdCallback() {
                                @Override
                                public void onAdClosed() {
                                    // This code runs AFTER ad is closed
                                    Intent i = new Intent(VideoEffect.this, DisplayCreatedVideo.class);
                                    i.putExtra("video_path", outputVideoPath);
                                    startActivity(i);
                                }
                            });
                        }
                    }, 50);

                }

                @Override
                public void onProgress(String message) {
                    Log.d(TAG, "Started command : ffmpeg " + cmd);
                    Log.d(TAG, "progress : " + message);
                    int progress = parseProgress(message);
                    // Values above 100 are not shown; with a duration of 0, the float division
                    // gives infinity, which casts to the largest int and is skipped here.
                    if (progress < 101) {
                        progressText.setText(getString(R.string.progress) + progress + " %");
                    }
                }

                @Override
                public void onStart() {
                    Log.d(TAG, "Started command : ffmpeg " + cmd);
                    // While this overlay is visible, onBackPressed does nothing, so Back cannot
                    // leave during encoding.
                    progressLayout.setVisibility(View.VISIBLE);
                    progressLayout.bringToFront();
                }

                @Override
                public void onFinish() {
                    Log.d(TAG, "Finished command : ffmpeg " + cmd);
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            Toast.makeText(getApplicationContext(), "Could not make the video", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the media scanner to index the file at path through a broadcast with its file URI.
     */
    private static void scanMediaFile(String path, Context context) {
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(new File(path));
        scanFileIntent.setData(contentUri);
        context.sendBroadcast(scanFileIntent);
    }

    /**
     * Turns an FFmpeg status line into a percent of duration. For time=00:01:30.50 and a duration
     * of 180, it gives 90.5 seconds, 9050/180 = 50.27, and so 50.
     */
    private int parseProgress(String out) {
        Pattern pattern = Pattern.compile(timeRegex);
        Matcher timeMatcher = pattern.matcher(out);
        // Lines without "time=" return the previous value, so the display does not jump back to 0.
        if (TextUtils.isEmpty(out) || !out.contains("time=")) {
            Log.e("time", "not contain time " + out);
            return lastProgress;
        }
        int percent = 0;
        int totalDuration = this.duration;
        // When a line holds several matches, the last one decides; if "time=" is present but
        // nothing matches, the result is 0.
        while (timeMatcher.find()) {
            String timeStamp = timeMatcher.group();
            String timeValue = timeStamp.substring(timeStamp.lastIndexOf('=') + 1);
            String[] times = timeValue.split(":");
            float hours = Float.valueOf(times[0]) * 3600;
            float mins = Float.valueOf(times[1]) * 60;
            float secs = Float.valueOf(times[2]);
            float totalSecond = hours + mins + secs;
            Log.e("time", "totalSecond:" + totalSecond);
            percent = (int) ((totalSecond * 100) / totalDuration);
        }
        lastProgress = percent;
        return percent;
    }

    /**
     * Shows a downloaded GIF file in the preview view, with the loader drawable as a thumbnail
     * while it loads.
     */
    public void showGif(File file) {
        Glide.
                with(this).
                load(Uri.fromFile(file)).
                thumbnail(Glide.with(this).load(R.drawable.loadermain)).
                diskCacheStrategy(DiskCacheStrategy.ALL).
                centerCrop().
                into(gifView);

    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the encoding overlay is visible.
        if (progressLayout.getVisibility() != View.VISIBLE) {
            super.onBackPressed();
        }
    }

    // Async task class to fetch gif list from JSON
    private class GifListTask extends AsyncTask {
        URL url = null;
        HttpURLConnection connection;

        /**
         * Runs with an empty String[] that fetchGifList ignores.
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchGifList((String[]) objects);
        }

        /**
         * Every outcome, including "unsuccessful" and exception text, goes to the JSON parser;
         * anything that is not a JSON array ends there in a toast.
         */
        @Override
        protected void onPostExecute(Object response) {
            parseGifList((String) response);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * GETs ApiConfig.gifListUrl and returns the whole body as one string with line breaks
         * removed. A non-200 status returns "unsuccessful", and errors return the exception text.
         */
        protected String fetchGifList(String... strings) {

            try {
                url = new URL(ApiConfig.gifListUrl);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return e.toString();
            }
            try {
                connection = (HttpURLConnection) url.openConnection();
                // Timeouts are 10 s to connect and 15 s between reads.
                connection.setReadTimeout(15000);
                connection.setConnectTimeout(10000);
                connection.setRequestMethod("GET");
                connection.setDoOutput(true);
            } catch (IOException e) {
                e.printStackTrace();
                return e.toString();
            }
            try {
                int response_code = connection.getResponseCode();
                if (response_code == HttpURLConnection.HTTP_OK) {
                    InputStream input = connection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                    StringBuilder result = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    return result.toString();
                } else {
                    return ("unsuccessful");
                }

            } catch (IOException e) {
                e.printStackTrace();
                return e.toString();
            } finally {
                connection.disconnect();
            }

        }

        /**
         * Expects a JSON array of objects, each with a "gif" string. Names are collected first and
         * only then turned into URLs, so one entry without "gif" throws before any URL is added.
         * The list is appended to and never cleared.
         */
        protected void parseGifList(String result) {
            List<GifItem> gifList = new ArrayList<GifItem>();
            try {
                JSONArray array = new JSONArray(result);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    GifItem item = new GifItem();
                    item.gifName = jsonObject.getString("gif");
                    gifList.add(item);
                }
                for (int n = 0; n < gifList.size(); n++) {
                    // Each "gif" field is a path relative to ApiConfig.gifBaseUrl. The list keeps the
                    // server's order, so effect indices match these positions.
                    gifUrls.add(ApiConfig.gifBaseUrl + gifList.get(n).gifName);
                }
                // The first GIF is previewed only if no effect has been picked while the list was
                // loading.
                if (EffectActivity.selectedEffect == -1) {
                    if (gifUrls.size() > 0) {
                        // Load the GIF view
                        Glide.with(VideoEffect.this).
                                load(gifUrls.get(0)).
                                thumbnail(Glide.with(VideoEffect.this).load(R.drawable.loadermain)).
                                diskCacheStrategy(DiskCacheStrategy.ALL).
                                centerCrop().
                                into(gifView);
                    }
                }
            } catch (JSONException e) {
                Toast.makeText(VideoEffect.this, e.toString(), Toast.LENGTH_LONG).show();
            }

        }
    }

    // Async task class to download the selected effect gif to external storage
    class GifDownloadTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] objects) {
            return downloadGif((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object response) {
            onDownloadFinished((String) response);
        }

        @Override
        protected void onProgressUpdate(Object[] progress) {
            updatePercent((String[]) progress);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is not cancelable and stays up until onDownloadFinished dismisses it.
            loadingDialog.show();
            titleText.setText("Applying Effect...");
            percentText.setText("0 %");
        }

        /**
         * Downloads the URL into a timestamped file in the LoveGif folder on external storage and
         * publishes percentages as it goes. The length comes from a first connection, while the
         * bytes are read through a second openStream call. It always returns null, and its outcome
         * is carried in gifFile instead.
         */
        protected String downloadGif(String... values) {
            try {
                URL url = new URL(values[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                // Get the total length of the file by invoking getContentLength
                final int total_length = connection.getContentLength();

                //input stream to read file
                InputStream inputstream = new BufferedInputStream(url.openStream(), 8192);

                // Storage Path
                File gifFolder = new File(Environment.getExternalStorageDirectory() + "/" + "LoveGif");
                if (!gifFolder.exists()) {
                    gifFolder.mkdir();
                }
                gifFile = new File(gifFolder, "videogif" + System.currentTimeMillis() + ".gif");

                //Open output strem to write file
                OutputStream output = new FileOutputStream(gifFile);
                byte data[] = new byte[1024];
                //Counter variable to store total download file size

                long total = 0;
                // total is a long, so total*100 cannot overflow an int. For example, 512000 of
                // 1024000 bytes gives 50; when the server gives no length (-1), no progress is
                // published.
                int count;
                while ((count = inputstream.read(data)) != -1) {

                    total = total + count;
                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    if (total_length > 0) publishProgress(new String[]{"" + (int) ((total * 100) / total_length)});

                    //writing data to file
                    output.write(data, 0, count);
                }

                //flushing output
                output.flush();
                //closing streams
                output.close();
                inputstream.close();
            } catch (Exception e) {
                Log.e("Error: ", e.getMessage());
                gifFile = null;// a failed download gives no gif, not a partial or earlier one
            }
            return null;
        }

        /**
         * The percent arrives as text from publishProgress and is parsed back to an int for
         * display.
         */
        protected void updatePercent(String... values) {
            percentText.setText(Integer.parseInt(values[0]) + " %");
        }

        /**
         * Shares one task between export and preview. With no effect picked, this download was
         * started by Done, so it continues to the merge; otherwise it only updates the preview.
         */
        protected void onDownloadFinished(String result) {
            loadingDialog.dismiss();
            if (EffectActivity.selectedEffect == -1) {
                if (gifFile != null) {
                    gifPath = gifFile.getPath();
                    mergeGifWithVideo();
                } else {
                    Toast.makeText(getApplicationContext(), "Gif can't save", Toast.LENGTH_LONG).show();
                }
            } else {
                if (gifFile != null) {
                    showGif(gifFile);
                }
            }
        }
    }
}
