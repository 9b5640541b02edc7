/*
 * Plays back one saved video whose file path arrives in the launching intent, and lets the user
 * share, delete or post it, with a Facebook native ad shown alongside. onCreate reads the path,
 * builds the views and wires the listeners, then prepares the VideoView. A single Handler runs
 * both the repeating progress updater, which keeps the seek bar and time label in step while
 * playing, and the delayed return to the saved-videos list after a delete. Leaving the screen by
 * Back goes through an interstitial ad callback before the list screen is opened.
 */
package com.lornevex.naturevideomaker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.ParseException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.content.FileProvider;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.lornevex.NatureActivities.NatureEffectActivities.ScreenUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SavedVideoActivity extends Activity implements SeekBar.OnSeekBarChangeListener {
    private NativeAd nativeAd;
    Context context;
    /**
     * videoPath is the absolute file path from the "videourl" extra, used for playback, sharing
     * and deletion alike.
     */
    String fromActivity = "", videoPath;
    ImageView backButton, shareButton, deleteButton, playButton, playButtonBottom;
    RelativeLayout videoContainer, controlsLayout, toolbarLayout;
    TextView currentTimeText, durationText, toolbarTitle;
    VideoView videoView;
    SeekBar seekBar;
    private final String tag = MainActivity.class.getSimpleName();
    /**
     * Length in milliseconds taken from the prepared MediaPlayer, which is also the seek bar's
     * maximum, so seek bar progress is measured in milliseconds.
     */
    int videoDuration = 0;
    FrameLayout exitLayout;
    boolean videoReady = true;

    /**
     * Created on the main thread here, so posted runnables run on the UI thread and may touch
     * views directly.
     */
    Handler handler = new Handler();

    View.OnClickListener shareListener = new View.OnClickListener() {
        public void onClick(View v1) {
            Log.e("", "==== share_chnage ====");
            File videoFile = new File(videoPath);
            // From API 23 onward the file is shared through a content URI from FileProvider, and
            // the authority string must match a provider declared for this app or getUriForFile
            // throws; older versions fall back to a plain file URI.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.putExtra(Intent.EXTRA_TEXT,
                        " " + context.getString(R.string.app_name) + " using this link and make beautiful video: https://play.google.com/store/apps/details?id=" + context.getPackageName());
                Uri videoUri = FileProvider.getUriForFile(context, "com.lornevex.naturevideomaker.provider", videoFile);
                sharingIntent.setType("video/*");
                sharingIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
                context.startActivity(Intent.createChooser(sharingIntent, "Share video using"));
            } else {
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.putExtra(Intent.EXTRA_TEXT,
                        " " + context.getString(R.string.app_name) + " using this link and make beautiful video: https://play.google.com/store/apps/details?id=" + context.getPackageName());
                Uri videoUri = Uri.fromFile(videoFile);
                sharingIntent.setType("video/*");
                sharingIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
                context.startActivity(Intent.createChooser(sharingIntent, "Share video using"));
            }
        }
    };

    View.OnClickListener deleteListener = new View.OnClickListener() {
        @SuppressLint("NewApi")
        public void onClick(View v1) {
            // Playback is paused before the confirmation appears so the video does not keep
            // running behind the dialog.
            if (videoView != null && videoView.isPlaying()) {
                videoView.pause();
                playButton.setImageResource(android.R.drawable.ic_media_play);
                playButtonBottom.setImageResource(android.R.drawable.ic_media_play);
            }
            final Dialog dialog = new Dialog(SavedVideoActivity.this);
            dialog.setContentView(R.layout.deletedialog);
            ImageView noBtn = dialog.findViewById(R.id.btnno);
            ImageView yesBtn = dialog.findViewById(R.id.btnyes);
            // Button size is scaled from a 1080 by 1920 design grid, e.g. on a 720 by 1280 screen
            // each button becomes 720*305/1080 = 203 by 1280*122/1920 = 81 pixels.
            LinearLayout.LayoutParams dialogitem = new LinearLayout.LayoutParams((getResources().getDisplayMetrics().widthPixels * 305) / 1080, (getResources().getDisplayMetrics().heightPixels * 122) / 1920);
            dialogitem.gravity = Gravity.CENTER;
            yesBtn.setLayoutParams(dialogitem);
            noBtn.setLayoutParams(dialogitem);
            LinearLayout popupLayout = dialog.findViewById(R.id.mainpop);
            // The popup width also uses the 1080 grid, taking the base width from ScreenUtils less
            // 100 units and scaling it to the real screen width.
            int popupBaseWidth = ScreenUtils.getBaseWidth() - 100;
            FrameLayout.LayoutParams popup = new FrameLayout.LayoutParams((getResources().getDisplayMetrics().widthPixels * popupBaseWidth) / 1080, FrameLayout.LayoutParams.WRAP_CONTENT);
            popup.gravity = Gravity.CENTER;
            popupLayout.setLayoutParams(popup);
            final TextView messageText = dialog.findViewById(R.id.text);
            Typeface face4 = Typeface.createFromAsset(getAssets(), "MontserratAlternates-Regular.ttf");
            messageText.setTypeface(face4);
            yesBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    File file = new File(videoPath);
                    // The file is deleted first, then any MediaStore video rows whose DATA column
                    // equals the same path are removed so galleries stop listing it; any exception
                    // in either step is swallowed and the flow continues.
                    if (file.exists()) {
                        try {
                            file.delete();
                            String where = MediaStore.Video.Media.DATA + "=?";
                            String[] selectionArgs = new String[]{videoPath};
                            ContentResolver contentResolver = getContentResolver();
                            Uri filesUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                            contentResolver.delete(filesUri, where, selectionArgs);
                        } catch (Exception ignored) {
                        }
                    }
                    // The return to the list is posted after 2000 ms, and it is posted even when
                    // the file was already missing.
                    handler.postDelayed(returnToListTask, 2000);
                    dialog.dismiss();
                }
            });

            noBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    };
    View.OnClickListener backListener = new View.OnClickListener() {
        public void onClick(View v1) {
            onBackPressed();
        }
    };

    /**
     * Shared by the video area, the centre play button and the bottom play button, so all three
     * toggle the same state.
     */
    View.OnClickListener playPauseListener = new View.OnClickListener() {
        public void onClick(View v1) {
            if (videoView != null) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                    playButton.setVisibility(View.VISIBLE);
                    playButton.setImageResource(android.R.drawable.ic_media_play);
                    playButtonBottom.setImageResource(android.R.drawable.ic_media_play);
                    // Removing the updater on pause stops the 100 ms polling loop; starting play
                    // reposts it.
                    handler.removeCallbacks(progressUpdater);
                } else {
                    videoView.start();
                    playButton.setVisibility(View.GONE);
                    playButtonBottom.setImageResource(android.R.drawable.ic_media_pause);
                    handler.postDelayed(progressUpdater, 100);
                }
            }
        }
    };
    View.OnClickListener instagramListener = new View.OnClickListener() {
        public void onClick(View v) {
            Log.e("", "==Share Video");
            if (videoView != null && videoView.isPlaying()) {
                videoView.pause();
            }
            PackageManager packageManager = getPackageManager();
            // getLaunchIntentForPackage returns null when that package is not installed, which is
            // the case that shows the toast.
            Intent i = packageManager.getLaunchIntentForPackage("com.instagram.android");
            if (i != null) {
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.setPackage("com.instagram.android");
                // If getUriForFile throws, for instance when the path lies outside the provider's
                // configured folders, the intent is still sent but without a stream.
                try {
                    share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.lornevex.naturevideomaker.provider", new File(videoPath)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                share.setType("video/*");
                // Request code 99 is what onActivityResult watches for to send the user to the
                // launcher screen afterwards.
                startActivityForResult(share, 99);
            } else {
                Toast.makeText(getApplicationContext(), "Please download Instagram App", Toast.LENGTH_SHORT).show();
            }
        }
    };

    protected void onPause() {
        super.onPause();
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("", "==Video View ==");
        // Keeps the screen on during playback; onDestroy clears the same flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        videoPath = getIntent().getStringExtra("videourl");
        fromActivity = getIntent().getStringExtra("fromactivity");
        // The content view must be set before loadNativeAd, because showNativeAd looks up its
        // containers in this layout.
        setContentView(R.layout.playvideo_activity);
        loadNativeAd();
        context = this;
        exitLayout = findViewById(R.id.llexit);
        // initViews has to run before applyLayoutParams, which uses the toolbar and back button
        // fields it fills.
        initViews();
        applyLayoutParams();
        setupPlaceholder();
        setupVideoPlayer();
    }

    private void initViews() {
        toolbarLayout = findViewById(R.id.layoutToolbar);
        backButton = findViewById(R.id.ivBtnBack);
        backButton.setOnClickListener(backListener);
        shareButton = findViewById(R.id.ivBtnNext);
        shareButton.setOnClickListener(shareListener);
        deleteButton = findViewById(R.id.imgDeleteVideo);
        deleteButton.setOnClickListener(deleteListener);
        findViewById(R.id.btn_instagram).setOnClickListener(instagramListener);
        videoContainer = findViewById(R.id.VideoViewRelative);
        videoView = findViewById(R.id.vvScreen);
        playButton = findViewById(R.id.ivBtnPreview);
        videoContainer.setOnClickListener(playPauseListener);
        playButton.setOnClickListener(playPauseListener);
        playButtonBottom = findViewById(R.id.ivBtnPreview22);
        seekBar = findViewById(R.id.seekVideo);
        seekBar.setOnSeekBarChangeListener(this);
        playButtonBottom.setOnClickListener(playPauseListener);
        currentTimeText = findViewById(R.id.tvSeekLeft);
        durationText = findViewById(R.id.tvSeekRight);
        controlsLayout = findViewById(R.id.r2222);
        toolbarTitle = findViewById(R.id.toolbar_title);
        Typeface face4 = Typeface.createFromAsset(getAssets(), "MontserratAlternates-Regular.ttf");
        toolbarTitle.setTypeface(face4);
    }

    private void setupVideoPlayer() {
        videoView.setVideoPath(videoPath);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Seeking to 100 ms on prepare and again on completion puts the video back near
                // its start without playing it.
                videoView.seekTo(100);
                playButton.setImageResource(android.R.drawable.ic_media_play);
                playButtonBottom.setImageResource(android.R.drawable.ic_media_play);
                seekBar.setProgress(0);
                currentTimeText.setText("00:00");
                // getDuration is only valid after preparation, which is why the seek bar maximum
                // and duration label are set here rather than in onCreate.
                videoDuration = mp.getDuration();
                seekBar.setMax(videoDuration);
                try {
                    durationText.setText("" + formatTime(videoDuration));
                } catch (Exception ignored) {
                }
                videoReady = true;
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true tells MediaPlayer the error is handled, so the completion
                // listener is not called afterwards; the progress loop is stopped because no more
                // positions will arrive.
                videoReady = false;
                Toast.makeText(context, "Video Player Supporting issue.", Toast.LENGTH_SHORT).show();
                try {
                    handler.removeCallbacks(progressUpdater);
                } catch (Exception e) {
                }
                return true;
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                videoView.seekTo(100);
                playButton.setVisibility(View.VISIBLE);
                playButton.setImageResource(android.R.drawable.ic_media_play);
                playButtonBottom.setImageResource(android.R.drawable.ic_media_play);
                // Resets the seek bar and label to zero and stops the updater, since isPlaying is
                // false after completion and the loop would stop anyway on its next tick.
                seekBar.setProgress(0);
                currentTimeText.setText("00:00");
                handler.removeCallbacks(progressUpdater);
            }
        });
    }

    @SuppressLint("NewApi")
    public static String formatTime(long mSec) {
        return String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(mSec),
                TimeUnit.MILLISECONDS.toSeconds(mSec) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mSec)));
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result for request 99, including a cancel, opens LauncherActivity; CLEAR_TOP removes
        // activities above an existing instance of it in the task.
        if (requestCode == 99) {
            Intent intent = new Intent(SavedVideoActivity.this, LauncherActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    public void onBackPressed() {
        // super.onBackPressed is not called, so the screen only leaves through the ad callback
        // below; if that callback never fires, Back does nothing.
        InterstitialAdManager.getInstance().showAd(this, new InterstitialAdManager.AdCallback() {
            @Override
            public void onAdClosed() {

                try {
                    handler.removeCallbacks(progressUpdater);
                } catch (Exception e) {
                }
                // CLEAR_TOP brings an existing MySavedVideos instance forward and clears
                // activities above it, which includes this one when the list is beneath it in the
                // task.
                Intent intent = new Intent(SavedVideoActivity.this, MySavedVideos.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                if (videoView != null && videoView.isPlaying()) {
                    videoView.pause();
                    videoView.suspend();
                }

            }
        });
    }

    protected void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek the video; progress set by the updater arrives with fromUser false,
        // so it does not feed back into seekTo and cause a seek loop.
        if (fromUser) {
            videoView.seekTo(progress);
            try {
                currentTimeText.setText("" + formatTime(progress));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Reads the current position every 100 ms and reschedules itself only while the video is
     * playing, so the loop ends by itself once playback stops.
     */
    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (videoView != null && videoView.isPlaying()) {
                int currentPosition = videoView.getCurrentPosition();
                seekBar.setProgress(currentPosition);
                try {
                    currentTimeText.setText("" + formatTime(currentPosition));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                handler.postDelayed(progressUpdater, 100);
            }
        }
    };

    Runnable returnToListTask = new Runnable() {
        @Override
        public void run() {
            // Removes any still-queued copies first so that repeated deletes posting this task do
            // not open the list more than once.
            handler.removeCallbacks(returnToListTask);
            Intent intent = new Intent(SavedVideoActivity.this, MySavedVideos.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    };

    private void loadNativeAd() {
        // The ad unit id comes from string resources; loading is asynchronous and the view is
        // built only in onAdLoaded.
        nativeAd = new NativeAd(getApplicationContext(), getString(R.string.native_ad_unit_Id));
        nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
                // Native ad finished downloading all assets
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Native ad failed to load
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Native ad is loaded and ready to be displayed

                showNativeAd(nativeAd);
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Native ad clicked
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Native ad impression
            }
        });
        nativeAd.loadAd();
    }


    public void showNativeAd(NativeAd nativeAd) {
        // Unregisters any earlier view binding before the ad is attached to the newly inflated
        // layout.
        nativeAd.unregisterView();
        NativeAdLayout nativeAdLayout = findViewById(R.id.native_ad_container);
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        // Inflated with attachToRoot false so the returned view is the LinearLayout itself, which
        // is then added to the container by hand.
        LinearLayout adView = (LinearLayout) inflater.inflate(R.layout.fbnative_ad, nativeAdLayout, false);
        nativeAdLayout.addView(adView);
        // Looked up from the activity, so it finds the ad choices container either in the main
        // layout or inside the ad view just added.
        LinearLayout adChoicesContainer = findViewById(R.id.ad_choices_container);
        AdOptionsView adOptionsView = new AdOptionsView(getApplicationContext(), nativeAd, nativeAdLayout);
        // Clearing first stops a second AdOptionsView from stacking up if this method runs again.
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView, 0);
        AdIconView nativeAdIcon = adView.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
        MediaView nativeAdMedia = adView.findViewById(R.id.native_ad_media);
        TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
        TextView nativeAdBody = adView.findViewById(R.id.native_ad_body);
        TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
        Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);
        nativeAdTitle.setText(nativeAd.getAdvertiserName());
        nativeAdBody.setText(nativeAd.getAdBodyText());
        nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
        // INVISIBLE rather than GONE keeps the button's space in the layout when there is no call
        // to action.
        nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
        sponsoredLabel.setText(nativeAd.getSponsoredTranslation());
        // Only the title and the call-to-action button respond to taps; media and icon are passed
        // separately to the SDK.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);
        nativeAd.registerViewForInteraction(
                adView, nativeAdMedia, nativeAdIcon, clickableViews);
    }

    void applyLayoutParams() {
        // Width times 1080 over 1080 is simply the full screen width; the height is 177/1920 of
        // the screen, e.g. 118 pixels on a 1280-pixel-tall screen.
        LinearLayout.LayoutParams toolbarParams = new LinearLayout.LayoutParams(((getResources().getDisplayMetrics().widthPixels * 1080) / 1080), ((getResources().getDisplayMetrics().heightPixels * 177) / 1920));
        toolbarLayout.setLayoutParams(toolbarParams);

        RelativeLayout.LayoutParams back = new RelativeLayout.LayoutParams((getResources().getDisplayMetrics().widthPixels * 90) / 1080, (getResources().getDisplayMetrics().heightPixels * 90) / 1920);
        back.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        back.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The margin is 32 raw pixels, not scaled like the button size, so it looks smaller on
        // denser screens.
        back.leftMargin = 32;
        backButton.setLayoutParams(back);
    }

    private void setupPlaceholder() {
    }

}
