/*
 * Plays the video whose path arrives as the "video_path" extra, with a SeekBar and time labels
 * measured in milliseconds. A Handler runnable polls the position every 200 ms. The isPlaying flag
 * is shared by the play button, the container tap, the centre button, completion, pause and
 * resume, and delete. Share sends the file through a FileProvider URI. Delete removes the file and
 * its MediaStore row, then opens LauncherActivity after 2 s. Back shows a one-time rating dialog
 * or an interstitial, then replaces the task with the launcher. A native ad is loaded and inflated
 * into native_ad_container.
 */
package com.lornevex.naturevideomaker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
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

public class DisplayCreatedVideo extends Activity implements
		SeekBar.OnSeekBarChangeListener {

	VideoView videoView;
	MediaController mediaController;
	int[] dimensions = new int[2];
	/**
	 * Video length in ms, set in onPrepared. It stays 0 until then, and so does the seek bar's
	 * max.
	 */
	int duration = 0;
	/**
	 * Created during construction on the main thread, so posted runnables run on the UI thread and
	 * may touch views.
	 */
	Handler handler = new Handler();
	SeekBar seekBar;
	ImageView backButton;
	ImageView shareButton, deleteButton;
	String videoPath;
	RelativeLayout videoContainer, toolbarLayout;
	TextView startTimeText, endTimeText;
	ImageView playButton, centerPlayButton;
	boolean isPlaying = false;
	/**
	 * Holds isPlaying as it was at onPause, so onResume knows whether to start playback again.
	 */
	boolean resumePlaying = false;
	FrameLayout exitLayout;

	private NativeAd nativeAd;
	private final String TAG = MainActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.createdvideo_activity);
		// Keeps the display awake while this window is showing, even when the video is paused.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		backButton = findViewById(R.id.btn_back1);
		videoContainer = findViewById(R.id.VideoViewRelative1);
		videoView = findViewById(R.id.video111);
		seekBar = findViewById(R.id.sbVideo);
		shareButton = findViewById(R.id.ivBtnNext1);
		shareButton.setOnClickListener(shareListener);
		deleteButton = findViewById(R.id.imgDeleteVideo1);
		deleteButton.setOnClickListener(deleteListener);
		seekBar.setOnSeekBarChangeListener(this);
		startTimeText = findViewById(R.id.tvStartVideo);
		endTimeText = findViewById(R.id.tvEndVideo);
		playButton = findViewById(R.id.btnPlayVideo);
		centerPlayButton = findViewById(R.id.play4);
		toolbarLayout = findViewById(R.id.layoutToolbar1);
		videoContainer.setOnClickListener(playPauseListener);
		exitLayout = findViewById(R.id.llexit);

		TextView toolbartxt = findViewById(R.id.toolbar_title);
		Typeface face = Typeface.createFromAsset(getAssets(),
				"MontserratAlternates-Regular.ttf");
		toolbartxt.setTypeface(face);

		loadNativeAd();

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		centerPlayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Same toggle as playPauseListener, except that in the pause branch the centre
				// button stays hidden.
				centerPlayButton.setBackground(null);
				centerPlayButton.setVisibility(View.GONE);
				if (isPlaying == false) {
					// Seek bar units are ms (its max is duration), so playback resumes wherever
					// the bar sits, including a spot the user dragged to while paused.
					videoView.seekTo(seekBar.getProgress());
					videoView.start();
					handler.postDelayed(progressUpdater, 200);
					videoView.setVisibility(View.VISIBLE);
					playButton.setVisibility(View.VISIBLE);
					playButton
							.setImageResource(android.R.drawable.ic_media_pause);
				} else {
					videoView.pause();
					handler.removeCallbacks(progressUpdater);
					playButton.setVisibility(View.VISIBLE);
					playButton.setImageResource(android.R.drawable.ic_media_play);

				}
				isPlaying = !isPlaying;

			}
		});

		mediaController = new MediaController(this);
		// getExtras() returns null if the launching intent had no extras, so this line needs the
		// caller to supply "video_path".
		videoPath = getIntent().getExtras().getString("video_path");
		videoView.setVideoPath(videoPath);
		// Parks the video at 100 ms. Completion, onPause and onResume return it to the same spot.
		videoView.seekTo(100);
		videoView
				.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mediaPlayer) {

						duration = videoView.getDuration();
						seekBar.setMax(duration);
						startTimeText.setText("00:00");
						try {
							endTimeText.setText(""
									+ formatDuration(duration));
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
				});

		videoView
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {

						centerPlayButton
								.setImageResource(android.R.drawable.ic_media_play);
						playButton
								.setImageResource(android.R.drawable.ic_media_play);
						playButton.setVisibility(View.VISIBLE);
						videoView.seekTo(100);
						seekBar.setProgress(0);
						startTimeText.setText("00:00");
						handler.removeCallbacks(progressUpdater);
						// Playback has just ended, so the flag was true and now becomes false.
						// With the bar reset to 0, the next play press starts from the beginning.
						isPlaying = !isPlaying;
					}
				});

		playButton.setOnClickListener(playPauseListener);

	}

	/**
	 * Used by playButton and the video container, and called directly from onPause and onResume to
	 * pause or restart with the same UI updates.
	 */
	View.OnClickListener playPauseListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			Log.e("", "play status " + isPlaying);

			centerPlayButton.setBackground(null);
			if (isPlaying == false) {
				videoView.seekTo(seekBar.getProgress());
				videoView.start();
				handler.postDelayed(progressUpdater, 200);
				videoView.setVisibility(View.VISIBLE);
				playButton.setVisibility(View.VISIBLE);
				playButton.setImageResource(android.R.drawable.ic_media_pause);
				centerPlayButton.setVisibility(View.GONE);
			} else {

				videoView.pause();
				handler.removeCallbacks(progressUpdater);
				playButton.setVisibility(View.VISIBLE);
				playButton.setImageResource(android.R.drawable.ic_media_play);
				centerPlayButton.setVisibility(View.VISIBLE);
				centerPlayButton
						.setImageResource(android.R.drawable.ic_media_play);

			}
			isPlaying = !isPlaying;
		}
	};

	/**
	 * While playing, copies the current position to the bar and label, then reposts itself every
	 * 200 ms. An exact match with duration resets to 00:00 and stops. If it runs while the video
	 * is not playing, it shows the bar full at duration and stops polling.
	 */
	Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {

			if (videoView.isPlaying()) {
				int progress = videoView.getCurrentPosition();

				seekBar.setProgress(progress);
				try {
					startTimeText.setText("" + formatDuration(progress));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				if (progress == duration) {
					seekBar.setProgress(0);
					startTimeText.setText("00:00");
					handler.removeCallbacks(progressUpdater);
				} else {
					handler.postDelayed(progressUpdater, 200);
				}
			} else {

				seekBar.setProgress(duration);
				try {
					startTimeText.setText("" + formatDuration(duration));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				handler.removeCallbacks(progressUpdater);
			}
		}
	};

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// progressUpdater's setProgress calls also arrive here with fromUser false. Filtering them
		// out avoids seeking the video to its own position every 200 ms.
		if (fromUser) {
			videoView.seekTo(progress);
			try {
				startTimeText.setText("" + formatDuration(progress));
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
	 * Whole minutes, then the leftover seconds. For 125000 ms: toMinutes gives 2, toSeconds gives
	 * 125, and 125 − 120 = 5, so "02:05". Minutes do not roll into hours, so 65 minutes prints
	 * "65:05".
	 */
	public static String formatDuration(long milis) {
		return String.format(
				"%02d:%02d",
				TimeUnit.MILLISECONDS.toMinutes(milis),
				TimeUnit.MILLISECONDS.toSeconds(milis)
						- TimeUnit.MINUTES
								.toSeconds(TimeUnit.MILLISECONDS
										.toMinutes(milis)));
	}

	@Override
	public void onBackPressed() {

		// The static flag is cleared before the dialog shows. Later back presses take the
		// interstitial path unless other code sets the flag again.
		if (ScreenUtils.showRateDialog) {
			ScreenUtils.showRateDialog = false;
			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.ratedialog);
			dialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.TRANSPARENT));
			ImageView noButton = dialog.findViewById(R.id.btnno1);
			ImageView yesButton = dialog.findViewById(R.id.btnyes1);
			LinearLayout mainlayout = dialog
					.findViewById(R.id.mainpop);


			// Scales sizes from a 1080×1920 reference. On a 720×1280 screen the width is
			// 296·720/1080 = 197 px and the height is 135·1280/1920 = 90 px. Multiplying before
			// the integer divide keeps the precision.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					getResources().getDisplayMetrics().widthPixels
							* 296 / 1080,
					getResources().getDisplayMetrics().heightPixels
							* 135 / 1920);
			params.gravity = Gravity.CENTER;
			yesButton.setLayoutParams(params);
			noButton.setLayoutParams(params);

			// The base width from ScreenUtils, less 100, is treated as a width on the 1080-wide
			// reference and scaled the same way.
			int mainlayoutwidth = ScreenUtils.getBaseWidth() - 100;
			FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(
					getResources().getDisplayMetrics().widthPixels
							* (mainlayoutwidth) / 1080,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			params1.gravity = Gravity.CENTER;
			mainlayout.setLayoutParams(params1);

			yesButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						DisplayCreatedVideo.this.startActivity(new Intent(
								Intent.ACTION_VIEW, Uri
										.parse("market://details?id="
												+ DisplayCreatedVideo.this
														.getPackageName())));
					} catch (ActivityNotFoundException e) {
						DisplayCreatedVideo.this
								.startActivity(new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("https://play.google.com/store/apps/details?id="
												+ DisplayCreatedVideo.this
														.getPackageName())));
					}

					dialog.dismiss();
				}
			});

			noButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(DisplayCreatedVideo.this,
							LauncherActivity.class);
					// CLEAR_TASK with NEW_TASK replaces the whole task, so back from the launcher
					// does not return here.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					finish();

					dialog.dismiss();
				}
			});
			dialog.show();
		} else {


			// Navigation happens only inside onAdClosed, so the screen stays until the
			// interstitial manager calls back.
			InterstitialAdManager.getInstance().showAd(DisplayCreatedVideo.this,
					new InterstitialAdManager.AdCallback() {
						@Override
						public void onAdClosed() {
							Intent intent = new Intent(DisplayCreatedVideo.this,
									LauncherActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
							finish();
						}
					});

		}

	}

	@Override
	protected void onPause() {
		// Playback stops while away: pause as the play button does, and play again on resume.
		resumePlaying = isPlaying;
		// With isPlaying true, the listener takes its pause branch: it stops the updater and
		// clears isPlaying, so onResume's call takes the play branch.
		if (isPlaying) playPauseListener.onClick(playButton);
		videoView.seekTo(100);
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Only the video is moved to 100 ms; the seek bar keeps its progress, and the play branch
		// seeks back to that progress before starting.
		videoView.seekTo(100);
		super.onResume();
		if (resumePlaying) playPauseListener.onClick(playButton);

	}

	View.OnClickListener shareListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.e("", "==== share_chnage ====");
			File f = new File(videoPath);
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
				Intent share = new Intent(Intent.ACTION_SEND);
				share.putExtra(
						Intent.EXTRA_TEXT,
						" "
								+ getString(R.string.app_name)
								+ " using this link and make beautiful video: https://play.google.com/store/apps/details?id="
								+ getPackageName());
				Uri contenturi = FileProvider.getUriForFile(
						DisplayCreatedVideo.this,
						"com.lornevex.naturevideomaker.provider",
						f);
				share.setType("video/*");
				share.putExtra(Intent.EXTRA_STREAM, contenturi);
				startActivity(Intent.createChooser(share, "Share video using"));

			} else {
				Intent share = new Intent(Intent.ACTION_SEND);
				share.putExtra(
						Intent.EXTRA_TEXT,
						" "
								+ getString(R.string.app_name)
								+ " using this link and make beautiful video: https://play.google.com/store/apps/details?id="
								+ getPackageName());
				Uri contenturi = Uri.fromFile(f);
				share.setType("video/*");
				share.putExtra(Intent.EXTRA_STREAM, contenturi);
				startActivity(Intent.createChooser(share, "Share image using"));
			}

		}
	};

	View.OnClickListener deleteListener = new View.OnClickListener() {
		@SuppressLint("NewApi")
		@Override
		public void onClick(View arg0) {

			// Stops playback and polling before the dialog shows, setting isPlaying to false
			// directly instead of toggling it.
			if (videoView != null) {
				if (videoView.isPlaying()) {
					videoView.pause();
					handler.removeCallbacks(progressUpdater);
					isPlaying = false;
					playButton
							.setImageResource(android.R.drawable.ic_media_play);
					centerPlayButton
							.setImageResource(android.R.drawable.ic_media_play);
				}
			}

			final Dialog dialog = new Dialog(DisplayCreatedVideo.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.deletedialog);

			dialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.TRANSPARENT));

			ImageView noButton = dialog.findViewById(R.id.btnno);
			ImageView yesButton = dialog.findViewById(R.id.btnyes);
			LinearLayout mainlayout = dialog
					.findViewById(R.id.mainpop);

			TextView text = dialog.findViewById(R.id.text);
			Typeface face = Typeface.createFromAsset(getAssets(),
					"MontserratAlternates-Regular.ttf");
			text.setTypeface(face);

			// Same 1080×1920 scaling as the rating dialog, with 305 and 122 as the reference
			// button size.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					getResources().getDisplayMetrics().widthPixels
							* 305 / 1080,
					getResources().getDisplayMetrics().heightPixels
							* 122 / 1920);
			params.gravity = Gravity.CENTER;
			yesButton.setLayoutParams(params);
			noButton.setLayoutParams(params);

			int mainlayoutwidth = ScreenUtils.getBaseWidth() - 100;
			FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(
					getResources().getDisplayMetrics().widthPixels
							* (mainlayoutwidth) / 1080,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			params1.gravity = Gravity.CENTER;
			mainlayout.setLayoutParams(params1);

			yesButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The MediaStore delete matches rows whose DATA column equals the path, so the
					// media index drops the entry along with the file. Any exception is swallowed,
					// and the 2 s trip home is scheduled whether or not the file existed.
					File file = new File(videoPath);
					if (file.exists()) {
						try {
							file.delete();
							Uri contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
							getContentResolver()
									.delete(contentUri,
											MediaStore.Video.Media.DATA + "=?",
											new String[] { videoPath });

						} catch (Exception e) {

						}

					}
					handler.postDelayed(goHomeTask, 2000);
					dialog.dismiss();
				}
			});

			noButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	};

	/**
	 * Clears any other pending post of itself, then opens the launcher with CLEAR_TOP and
	 * NEW_TASK. Unlike the back paths, it adds no CLEAR_TASK and does not call finish().
	 */
	Runnable goHomeTask = new Runnable() {
		@Override
		public void run() {
			handler.removeCallbacks(goHomeTask);

			Intent intent = new Intent(DisplayCreatedVideo.this,
					LauncherActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);

		}
	};

	/**
	 * The ad loads with the application context. Only onAdLoaded acts, so on error the container
	 * just stays empty.
	 */
	private void loadNativeAd() {
		nativeAd = new NativeAd(getApplicationContext(),
				getString(R.string.native_ad_unit_Id));

		nativeAd.setAdListener(new NativeAdListener() {

			@Override
			public void onMediaDownloaded(Ad ad) {

			}

			@Override
			public void onError(Ad ad, AdError error) {

			}

			@Override
			public void onAdLoaded(Ad ad) {

				showNativeAd(nativeAd);
			}

			@Override
			public void onAdClicked(Ad ad) {

			}

			@Override
			public void onLoggingImpression(Ad ad) {

			}
		});

		nativeAd.loadAd();
	}

	public void showNativeAd(NativeAd nativeAd) {
		// Detaches any earlier registration before the views are built and registered again.
		nativeAd.unregisterView();
		NativeAdLayout nativeAdLayout = findViewById(R.id.native_ad_container);
		LayoutInflater inflater = LayoutInflater
				.from(getApplicationContext());
		// Inflated with attachToRoot false and then added explicitly, so nativeAdLayout's layout
		// params apply to the inflated root.
		LinearLayout adView = (LinearLayout) inflater.inflate(
				R.layout.fbnative_ad, nativeAdLayout, false);
		nativeAdLayout.addView(adView);

		LinearLayout adChoicesContainer = findViewById(R.id.ad_choices_container);
		AdOptionsView adOptionsView = new AdOptionsView(
				getApplicationContext(), nativeAd, nativeAdLayout);
		// Cleared first so the container holds a single AdOptionsView at index 0.
		adChoicesContainer.removeAllViews();
		adChoicesContainer.addView(adOptionsView, 0);

		AdIconView nativeAdIcon = adView.findViewById(R.id.native_ad_icon);
		TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
		MediaView nativeAdMedia = adView.findViewById(R.id.native_ad_media);
		TextView nativeAdSocialContext = adView
				.findViewById(R.id.native_ad_social_context);
		TextView nativeAdBody = adView.findViewById(R.id.native_ad_body);
		TextView sponsoredLabel = adView
				.findViewById(R.id.native_ad_sponsored_label);
		Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);

		nativeAdTitle.setText(nativeAd.getAdvertiserName());
		nativeAdBody.setText(nativeAd.getAdBodyText());
		nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
		// INVISIBLE rather than GONE, so the button keeps its space when the ad has no call to
		// action.
		nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE
				: View.INVISIBLE);
		nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
		sponsoredLabel.setText(nativeAd.getSponsoredTranslation());

		// Only the title and the call-to-action button are passed as clickable; the rest of the
		// inflated ad view is not.
		List<View> clickableViews = new ArrayList<>();
		clickableViews.add(nativeAdTitle);
		clickableViews.add(nativeAdCallToAction);

		nativeAd.registerViewForInteraction(adView, nativeAdMedia, nativeAdIcon,
				clickableViews);

	}

}
