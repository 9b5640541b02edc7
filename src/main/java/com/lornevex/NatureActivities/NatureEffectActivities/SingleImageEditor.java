/*
 * Turns one photo into a short video with a looping gif effect and background music, encoded by
 * ffmpeg. onCreate decodes the photo path from the intent, scales it to a screen-wide square,
 * downloads a default song, and fetches the list of gif effects. It then previews either the first
 * gif or the one picked on the effect screen. On Done it writes a 720×720 PNG of the photo and
 * uses the chosen gif and the current music to run an ffmpeg command, then opens the result
 * screen. The fields gifPath, overlayFile, outputPath, musicPath and downloadFile carry data
 * between the download tasks, the command builder and the ffmpeg callbacks, so saveOverlayImage
 * and the gif download must finish before applyGifOverlay runs. EffectActivity.selectedEffect
 * decides whether a finished gif download is only previewed or is encoded at once.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.lornevex.NatureActivities.BubbleSeekbar.BubbleSeekBar;
import com.lornevex.naturevideomaker.DisplayCreatedVideo;
import com.lornevex.naturevideomaker.MainActivity;
import com.lornevex.naturevideomaker.ProgressDialogHelper;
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

@SuppressWarnings("ALL")
public class SingleImageEditor extends Activity {
	/**
	 * Obtained and its binary loaded in initFfmpeg during onCreate; runFfmpeg calls it directly,
	 * so it relies on onCreate having run first.
	 */
	private FFmpeg ffmpeg;
	RelativeLayout mainLayout;
	ImageView backButton, doneButton, playButton;
	ImageView musicButton, effectsButton, durationButton;
	GifImageView gifView;
	ImageView imageView;
	String outputPath, gifPath;
	File overlayFile;

	/**
	 * Full gif URLs in server order, filled by parseGifList. It stays empty until the list request
	 * succeeds, which is why Done and the effect result both check its size before indexing it
	 * with effectIndex.
	 */
	private ArrayList<String> gifUrls = new ArrayList<String>(0);
	Bitmap selectedBitmap;
	String imagePath;
	private NativeAd nativeAd;
	FrameLayout adContainer;
	/**
	 * Static, so the value outlives this instance. DownloadMusicTask sets it to the downloaded
	 * song, and playMusic, showGif, onResume and the ffmpeg audio input in applyGifOverlay all
	 * read it.
	 */
	public static String musicPath;
	Dialog progressDialog;
	RelativeLayout progressLayout;
	public static RelativeLayout loadingLayout;
	MediaPlayer mediaPlayer = null;
	BubbleSeekBar seekBar;
	ArrayList<String> playlist = new ArrayList<String>();
	/**
	 * Index into gifUrls of the gif to encode. It starts at 0, so Done with no chosen effect
	 * encodes the first gif; it is replaced by EffectActivity.selectedEffect when that screen
	 * returns OK.
	 */
	int effectIndex = 0;
	private final String TAG = MainActivity.class.getSimpleName();
	TextView progressText, headingText, dialogTitleText, percentText;
	/**
	 * Output length in seconds, given to ffmpeg's -t and used as the divisor in parseProgress. It
	 * keeps 31 until the seek bar or playMusic assigns it.
	 */
	int duration = 31;
	RecyclerView.LayoutManager layoutManager;
    public static RecyclerView stickerRecyclerView;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display awake while downloads and encoding run with this screen in front.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.singleeditor);
		loadNativeAd();
		//###############Initialize ID#######################
		EffectActivity.selectedEffect = -1;
		imageView = findViewById(R.id.singleimg);
		musicButton = findViewById(R.id.btnmusic);
		backButton = findViewById(R.id.bck);
		doneButton = findViewById(R.id.btndone);
		effectsButton = findViewById(R.id.btneffects);
		gifView = findViewById(R.id.dancer);
		playButton = findViewById(R.id.btnPlay2);
		progressLayout = findViewById(R.id.rl_prog);
		mainLayout = findViewById(R.id.mainrl);
		adContainer = findViewById(R.id.llad);
		durationButton = findViewById(R.id.btnduration);
		seekBar = findViewById(R.id.demo_3_seek_bar_1);
		loadingLayout = findViewById(R.id.waitingloader);

		//################ Load HeadingTextView Font ##########################
		headingText = findViewById(R.id.txtheading);
		Typeface headingFont = Typeface.createFromAsset(getAssets(), "MontserratAlternates-Regular.ttf");
		headingText.setTypeface(headingFont);

		//######################Set Progress Dialog-------------------------->
		progressDialog = new Dialog(this);
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setCancelable(false);
		progressDialog.setContentView(R.layout.percentdialog);
		progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialogTitleText = progressDialog.findViewById(com.yalantis.ucrop.R.id.text);
		percentText = progressDialog.findViewById(R.id.txtperc);
		dialogTitleText.setTypeface(headingFont);
		percentText.setTypeface(headingFont);
		LinearLayout popupLayout = progressDialog.findViewById(R.id.mainpop);
		// The popup width is scaled from a 1080-pixel design to the real screen width. For
		// example, a base of 980 on a 720-pixel-wide screen gives 720 * 980 / 1080 = 653 after
		// integer division.
		int popupBaseWidth = ScreenUtils.getBaseWidth() - 50 * 2;
		int popupWidth = this.getResources().getDisplayMetrics().widthPixels * popupBaseWidth / 1080;
		FrameLayout.LayoutParams popupParams = new FrameLayout.LayoutParams(popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		popupParams.gravity = Gravity.CENTER;
		popupLayout.setLayoutParams(popupParams);

        // The three tool buttons take 194/1080 of the screen width and 161/1920 of its height. A
        // 720×1280 screen gives 129×107 pixels after integer division.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 194 / 1080,getResources().getDisplayMetrics().heightPixels * 161 / 1920);
        buttonParams.gravity = Gravity.CENTER;
        musicButton.setLayoutParams(buttonParams);
        effectsButton.setLayoutParams(buttonParams);
        durationButton.setLayoutParams(buttonParams);
//###########################################################################
		// Configure the duration seek bar
		seekBar.getConfigBuilder()
				.min(5.0F)
				.progress(25.0F)
				.max(30.0F)
				.markCount(6)
				.trackColor(Color.parseColor("#005A58"))
				.progressColor(Color.parseColor("#005A58"))
				.thumbColor(Color.parseColor("#005A58"))
				.showMarkText()
				.textColor(Color.parseColor("#005A58"))
				.textSize(12)
				.showThumbText().touchToSeek().snapToMarks().trackSize(2).build();


//################################################################################
		progressText = findViewById(R.id.txt);
		Typeface textFont = Typeface.createFromAsset(getAssets(), "MontserratAlternates-Regular.ttf");// Text Font
		progressText.setTypeface(textFont);
		// The binary loads asynchronously. A load failure shows the not-supported dialog, whose
		// button closes this screen.
		initFfmpeg();
        //###########################################

		// ######Get the selected image and download the default song##########
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		// The "videourl" extra holds a local file path here. BitmapFactory.decodeFile returns null
		// when the file cannot be decoded, which leaves selectedBitmap null.
		imagePath = bundle.getString("videourl");
		selectedBitmap = BitmapFactory.decodeFile(imagePath);
        // Starts the default song download. Its onPostExecute sets musicPath and starts playback,
        // so a song exists even if the user never opens the music screen.
        new DownloadMusicTask().execute(ApiConfig.musicBaseUrl + "song01.mp3"); //DownLoad
        DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int screenWidth = displaymetrics.widthPixels;
        try {
            // When decoding failed, scaling the null bitmap throws. The empty catch then leaves
            // the ImageView blank and selectedBitmap null, so Done answers with "Please upload a
            // photo".
            selectedBitmap = Bitmap.createScaledBitmap(selectedBitmap, screenWidth, screenWidth, false);
            imageView.setImageBitmap(selectedBitmap); // Give reference to ImageView
        }catch( NullPointerException e){};
        // The container and both views get width * screenWidth / 1080 by height * screenWidth /
        // 1920. On a 720×1280 screen that is 720 * 720 / 1080 = 480 by 1280 * 720 / 1920 = 480, a
        // square.
        LinearLayout.LayoutParams params5 = new LinearLayout.LayoutParams(this.getResources().getDisplayMetrics().widthPixels * screenWidth / 1080, this.getResources().getDisplayMetrics().heightPixels * screenWidth / 1920);
		params5.gravity = Gravity.CENTER;
		mainLayout.setLayoutParams(params5);
		RelativeLayout.LayoutParams params6 = new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * screenWidth / 1080, getResources().getDisplayMetrics().heightPixels * screenWidth / 1920);
		params6.addRule(RelativeLayout.CENTER_IN_PARENT);
		imageView.setLayoutParams(params6);
		gifView.setLayoutParams(params6);

        // Horizontal list for the stickers
       stickerRecyclerView = findViewById(R.id.recycler_view_sticker);
		stickerRecyclerView.setHasFixedSize(true);
		 layoutManager
				= new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
		stickerRecyclerView.setLayoutManager(layoutManager);
//---------------------Call gif API function-------------------------------------------------

        if (isNetworkAvailable()) {
            // Only the gif list depends on this check; the song download above starts either way.
            new LoadGifListTask().execute();
        } else {
            Toast.makeText(getApplicationContext(),"No Internet Connection",Toast.LENGTH_LONG).show();
        }
//------------------------------- >>  Button listeners <<-------------------------------
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		/*
		 * ======================================================================
		 * ==============
		 * ----------------------- Save Button Working ---------------------------
		 **/
		doneButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both the path and the decoded bitmap are needed, because saveOverlayImage scales
				// selectedBitmap.
				if (imagePath != null && selectedBitmap != null) {
					// The preview player is stopped and released before encoding. The field is
					// nulled so that onResume, showGif and onDestroy, which test for null, do not
					// touch a released player.
					if (mediaPlayer != null) {
						if (mediaPlayer.isPlaying()) {
							mediaPlayer.stop();

						}
						mediaPlayer.release();
						mediaPlayer = null;
					}
					// onCreate resets selectedEffect to -1, meaning no effect was picked. In that
					// case the gif at effectIndex is downloaded now, and
					// DownloadGifTask.onPostExecute sees -1 and goes straight on to encoding.
					if (EffectActivity.selectedEffect == -1) {
						if (gifUrls.size() > 0) {
							new DownloadGifTask().execute(gifUrls.get(effectIndex));// DownLoad GIF file
						} else {
							Toast.makeText(getApplicationContext(), "Wait...", Toast.LENGTH_LONG).show();
						}
						
					} else {
						// An effect was picked, and its gif was already downloaded for the
						// preview, so that file is reused. gifPath and the overlay image must both
						// be set before applyGifOverlay, which reads them.
						if (downloadFile != null) {
							gifPath = downloadFile.getPath();// Path for gif
							saveOverlayImage(selectedBitmap);
							applyGifOverlay();// To apply over image
							
						} else {
							Toast.makeText(getApplicationContext(), "Gif can't save", Toast.LENGTH_LONG).show();// Error message
							
						}
					}
				} else {
					Toast.makeText(getApplicationContext(), "Please upload a photo", Toast.LENGTH_LONG).show();
					
				}
			}
		});
		/*
		 * ======================================================================
		 * ==============
		 * ---------------------------- Music button ---------------------------
		 **/
		musicButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mediaPlayer != null) {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.stop();

					}
					mediaPlayer.release();
					mediaPlayer = null;
				}
				// The player is released before leaving. The result for request code 99 makes a
				// new one through playMusic.
				Intent mapp = new Intent(SingleImageEditor.this, MusicActivity.class);// MusicActivity
				startActivityForResult(mapp, 99);// request code

			}
		});
		/*
		 * ======================================================================
		 * ==============
		 * -----------------------------Effects button ---------------------------
		 **/
		effectsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				seekBar.setVisibility(View.GONE);
				Intent intent = new Intent(SingleImageEditor.this, EffectActivity.class);// EffectActivity
				// 222 is the request code that onActivityResult matches to download and preview
				// the picked gif.
				startActivityForResult(intent, 222);// request code
			}
		});
		durationButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Toggles the duration bar. The sticker list is hidden either way, so the two
				// never overlap.
				if (seekBar.getVisibility() == View.VISIBLE) {
					seekBar.setVisibility(View.GONE);
				} else {
					seekBar.setVisibility(View.VISIBLE);
				}
				stickerRecyclerView.setVisibility(View.GONE);
			}
		});

		// The bar is configured above with min 5, max 30 and a start of 25. Moving it hides the
		// sticker list, and onFinally stores the settled value as duration, with the values 1 and
		// 2 mapped to 60 and 120 seconds.
		seekBar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
			@Override
			public void onProgressChanged(int progress, float progressFloat) {
				stickerRecyclerView.setVisibility(View.GONE);
			}

			@Override
			public void onActionUp(int progress, float progressFloat) {
			}

			@Override
			public void onFinally(int progress, float progressFloat) {
				if(mediaPlayer != null && mediaPlayer.isPlaying()){
					mediaPlayer.start();
				}
				duration = progress;
				if (progress == 1){
					duration = 60;
				}
				if (progress == 2){
					duration = 120;
				}
			}
		});
	}

	/**
	 * Dialog id 0 shows the shared percent dialog reset to "0 %". Any other id gives no dialog.
	 */
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 0:
			progressDialog.show();
			percentText.setText("0 %");
			return progressDialog;
		default:
			return null;
		}
	}
	// --------------------------------Run Gif Animation on view-------------------------------------
	public void showGif(File giffile) {
		// Loads the downloaded gif from its local file into the preview view, showing the loader
		// drawable as a thumbnail until it is ready, and cropping it to fill the view.
		Glide
				.with(SingleImageEditor.this)
				.load(Uri.fromFile(giffile))
				.thumbnail(Glide.with(SingleImageEditor.this).load(R.drawable.loadermain))
				.diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop().into(gifView);
		playButton.setVisibility(View.GONE);
		
		// Resumes the song if one was downloaded and the player exists but is paused.
		if(musicPath != null && mediaPlayer!= null && !mediaPlayer.isPlaying()){
			mediaPlayer.start();			
		}		
	}
	// ----------------------------------Resume music playback---------------------------------
	@Override
	protected void onResume() {
		super.onResume();
		ProgressDialogHelper.dismiss();
		// Restarts playback paused in onPause; with no player or no song nothing happens.
		if(musicPath != null && mediaPlayer != null && !mediaPlayer.isPlaying()){
			mediaPlayer.start();
		}		
	}
	// ------------------------------------------------------------------------------
	@Override
	protected void onPause() {
		super.onPause();
		ProgressDialogHelper.dismiss();
		// The player is only paused here, not released, so onResume can continue it; release
		// happens in onDestroy or before leaving for the music screen.
		if(mediaPlayer != null && mediaPlayer.isPlaying()){
			mediaPlayer.pause();
		}		
	}
	// ----------------------------------MusicView Playing Method---------------------------------
	public void playMusic() {
		// MediaPlayer.create returns a player or null. If prepare throws IllegalStateException,
		// the empty catch lets control fall through to start. Other exceptions are printed and the
		// player is released. On the normal path duration takes the player's getDuration value and
		// the method returns before start.
		try {
			mediaPlayer = MediaPlayer.create(SingleImageEditor.this,Uri.parse(musicPath));
			mediaPlayer.setLooping(true);
			mediaPlayer.prepare();
			duration = mediaPlayer.getDuration();
			return;
		} catch (IllegalStateException e) {

		} catch (Exception e) {
			e.printStackTrace();
			if (mediaPlayer != null) {
				mediaPlayer.release();
			}
		}
		// Reached only when preparing threw an exception
		if(mediaPlayer != null){
			mediaPlayer.start();
		}
	}
	// ---------------------------------- Handles results of the music and effect screens ---------------------------------
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request 99 is the music screen. playMusic runs after a one-second delay whatever the
		// result code, using whatever path the static musicPath holds at that time.
		if(requestCode == 99){			
			new Handler().postDelayed(new Runnable() {			
				@Override
				public void run() {
					playMusic();								
				}
			}, 1000);			
		}
		if(requestCode == 222 && resultCode == RESULT_OK){			
			try {
				// A negative or too-large selectedEffect makes get throw
				// IndexOutOfBoundsException. The size check and the empty catch keep either case
				// from reaching the download.
				effectIndex = EffectActivity.selectedEffect;
				if(gifUrls.size() > 0 && effectIndex < gifUrls.size())
				{
					new DownloadGifTask().execute(gifUrls.get(effectIndex));//DOWNLOADGIF TASK
				}else{
					Toast.makeText(getApplicationContext(), "Please Apply Effect", Toast.LENGTH_LONG).show();
				}
			} catch (IndexOutOfBoundsException e) {}
		}
	}
	// -----------------------Builds the ffmpeg command that overlays the gif and music on the image-----------------------
	private void applyGifOverlay() {
		// The output goes to a folder named by app_name1 under external storage, as
		// video_<millis>.mp4, and outputPath keeps the path for the success callback.
		if (overlayFile == null) return;// saveOverlayImage could not write it
		 String overlayImgpath = overlayFile.getAbsolutePath();
          String npath = Environment.getExternalStorageDirectory().getPath() + "/";
         File videoFolder = new File(npath + getString(R.string.app_name1));
         videoFolder.mkdirs();
        long millis = System.currentTimeMillis();
         File outputVideoFile = new File(videoFolder,"video_" + millis + ".mp4");
         outputPath = outputVideoFile.getAbsolutePath();
		// Input 0 is the still PNG, input 1 is the gif with -ignore_loop 0 so it repeats, and
		// input 2 is the music starting at 0 s. The gif is scaled to 720 wide with its aspect
		// kept, so a 480×270 gif becomes 720×405, and it is overlaid at the top-left of the
		// 720-square image. -t caps the output at duration seconds.
		String cm = "-y&-i&"+ overlayImgpath + "&-ignore_loop&0&-i&"
				+ gifPath
				+ "&-ss&0&-i&"
				+ musicPath
				+ "&-filter_complex&[1]scale=720:-1[b];[0:v][b]overlay&-vcodec&libx264&-acodec&aac&-r&30&-t&"
				+ duration + "&-strict&experimental&-preset&ultrafast&" + outputPath;
		// '&' separates the arguments so each one becomes one array element; this needs the paths
		// to contain no '&'.
		String[] command = cm.split("&");
		runFfmpeg(command);
	}
	// --------------------Save overlay image-------------------------
	private void saveOverlayImage(Bitmap image) {
		// 720 matches the gif width in the ffmpeg scale filter, so the gif spans the full image
		// width.
		final int OutPutSize = 720;
		Bitmap storedBitmap = Bitmap.createScaledBitmap(image, OutPutSize, OutPutSize, false);
		String npath = Environment.getExternalStorageDirectory().getPath() + "/";
        File 
		 saveOverlayImgFolder = new File(npath + "overlay_img");
		saveOverlayImgFolder.mkdirs();
		long millis = System.currentTimeMillis();
		// The millisecond timestamp gives each save a new name; the exists-and-delete step only
		// matters on a name clash.
		overlayFile = new File(saveOverlayImgFolder,"Image-" + millis + ".png");
		if (overlayFile.exists())
			overlayFile.delete();
		// The stream is closed by try-with-resources. PNG is lossless, so the quality value 90 has
		// no effect. On any failure overlayFile is nulled, and applyGifOverlay then returns
		// without running ffmpeg.
		try (FileOutputStream out = new FileOutputStream(overlayFile)) {
			storedBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
			overlayFile = null;
			Toast.makeText(getApplicationContext(), "Image can't save", Toast.LENGTH_LONG).show();
		}
		
	}
	/*
	 * ============================================ for ffmpeg
	 * =============================================
	 **/
	private void initFfmpeg() {
		try {
			// FFmpeg.getInstance gives the library's shared instance; the null check only avoids
			// asking again on a second call.
			if (ffmpeg == null) {
				Log.d(TAG, "ffmpeg : era nulo");
				ffmpeg = FFmpeg.getInstance(this);
			}
			ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
				@Override
				public void onFailure() {
					showNotSupportedDialog();
				}
				@Override
				public void onSuccess() {
					Log.d(TAG, "ffmpeg : correct Loaded");
				}
			});
		} catch (FFmpegNotSupportedException e) {
			showNotSupportedDialog();
		} catch (Exception e) {
			Log.d(TAG, "EXception no controlada : " + e);
		}
	}
	/**
	 * Non-cancelable, so the only way out is OK, which finishes the activity.
	 */
	private void showNotSupportedDialog() {
		new AlertDialog.Builder(SingleImageEditor.this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle("Not Supported")
				.setMessage("Device Not Supported")
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						}).create().show();
	}
	private void runFfmpeg(final String[] command) {
		try {
			// Callbacks arrive in this order: onStart shows the progress overlay, onProgress
			// updates its text from each log line, and then onSuccess or onFailure runs, followed
			// by onFinish.
			ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {

				@Override
				public void onFailure(String s) {
					Log.d(TAG, "FAILED with output : " + s);
					// A failed run only hides the overlay, so the user stays here and can press
					// Done again.
					progressLayout.setVisibility(View.GONE);
					Toast.makeText(getApplicationContext(), "Could not make the video", Toast.LENGTH_LONG).show();
				}

				@Override
				public void onSuccess(String s) {
					Log.d(TAG, "SUCCESS with output : " + s);
					// The new file is scanned into the media store first, then after 50 ms any
					// player is released and the result screen is opened with the video path.
					scanMediaFile(outputPath, SingleImageEditor.this);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if(mediaPlayer != null){
								if (mediaPlayer.isPlaying()) {
									mediaPlayer.stop();
									
								}								
								mediaPlayer.release();
								mediaPlayer = null;
							}
							Intent intent = new Intent(SingleImageEditor.this,DisplayCreatedVideo.class);
							intent.putExtra("video_path", outputPath);
							startActivity(intent);
						}
					}, 50);

				}

				@Override
				public void onProgress(String s) {
					Log.d(TAG, "Started command : ffmpeg " + command);
					Log.d(TAG, "progress : " + s);
					int progress = parseProgress(s);
					// Encoded time past the duration gives values over 100. These are not shown, so
					// the label stays at its last value of 100 or below.
					if (progress < 101) {
						progressText.setText(getString(R.string.progress) + progress + " %");
					}
				}

				@Override
				public void onStart() {
					Log.d(TAG, "Started command : ffmpeg " + command);
					// While this overlay is visible, onBackPressed ignores the back key, so the
					// screen cannot be left during encoding.
					progressLayout.setVisibility(View.VISIBLE);
					progressLayout.bringToFront();
				}

				@Override
				public void onFinish() {
					Log.d(TAG, "Finished command : ffmpeg " + command);
				}
			});
		} catch (FFmpegCommandAlreadyRunningException e) {
			Toast.makeText(getApplicationContext(), "Could not make the video", Toast.LENGTH_LONG).show();
		}
	}
	private static void scanMediaFile(String videoFile, Context context) {
		// Broadcasts a media-scanner request for the file so gallery apps can list the new video.
		Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		scanFileIntent.setData(Uri.fromFile(new File(videoFile)));
		context.sendBroadcast(scanFileIntent);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ProgressDialogHelper.dismiss();
		// Releases the player on any exit path that did not already do so; nulling it keeps later
		// checks from using it.
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}

	}
	// -------Get Gif Generation Progress percentage
	// ---------
	String timePattern = "\\btime=\\b\\d\\d:\\d\\d:\\d\\d.\\d\\d";
	/**
	 * Last percent returned; lines without "time=" repeat it, so the label does not jump back to
	 * 0.
	 */
	int lastProgress = 0;

	/**
	 * Turns an ffmpeg log line into a percent of the chosen duration. Lines that are empty or have no "time=" return the previous result.
	 */
	private int parseProgress(String line) {

		Pattern timePatten = Pattern.compile(timePattern);
		Matcher timeMatcher = timePatten.matcher(line);

		// A line that has "time=" but no full match, such as time=N/A, skips the loop and returns
		// 0, which also resets lastProgress.
		if (TextUtils.isEmpty(line) || !line.contains("time=")) {
			Log.e("time", "not contain time " + line);
			return lastProgress;
		}

		int videoLengthInSecond = duration;
		int percent = 0;

		// One line may carry several matches; each overwrites percent, so the last one wins.
		while (timeMatcher.find()) {
			String timeStamp = timeMatcher.group();
			String value = timeStamp.substring(timeStamp.lastIndexOf('=') + 1);
			String[] timeArray = value.split(":");
			// For example, with a 30 s duration "time=00:00:15.00" gives 15 s and 15 * 100 / 30 = 50.
			float totalSecond = Float.valueOf(timeArray[0]) * 3600 + Float.valueOf(timeArray[1]) * 60 + Float.valueOf(timeArray[2]);
			Log.e("time", "totalSecond:" + totalSecond);
			percent = (int) (totalSecond * 100 / videoLengthInSecond);
		}

		lastProgress = percent;
		return percent;
	}
	//===================Call Gif API function =======================================================
//--------------LoadGifList--------------------------------------------------
	private class LoadGifListTask extends AsyncTask<String, String, String> {
		HttpURLConnection connection;
		URL url = null;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... args) {

			try {
				url = new URL(ApiConfig.gifListUrl);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return e.toString();
			}
			try {
				connection = (HttpURLConnection) url.openConnection();

				// A 10 s connect timeout and a 15 s read timeout; a timeout surfaces as an
				// IOException whose text is returned.
				connection.setReadTimeout(15000);
				connection.setConnectTimeout(10000);
				connection.setRequestMethod("GET");
				connection.setDoOutput(true);
			} catch (IOException e1) {
				e1.printStackTrace();
				return e1.toString();
			}

			try {
				int response_code = connection.getResponseCode();

				// Any status other than 200 gives the string "unsuccessful" instead of a body.
				if (response_code == HttpURLConnection.HTTP_OK) {
					InputStream input = connection.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(input));
					StringBuilder result = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						result.append(line);
					}
					return (result.toString());
				} else {
					return ("unsuccessful");
				}
			} catch (IOException e) {
				e.printStackTrace();
				return e.toString();
			} finally {
				// Runs after every return in this try, including the IOException path, so the
				// connection is always released once it was opened.
				connection.disconnect();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// The body, "unsuccessful" or an exception text all reach the parser; anything that is
			// not a JSON array fails there and is shown as a toast.
			parseGifList(result);
		}
	}

	protected void parseGifList(String jsonString) {

		List<GifItem> gifItemList = new ArrayList<GifItem>();
		try {
			// A JSON array of objects is expected, each with a "gif" field holding a file name. A
			// missing field throws JSONException and stops the whole parse.
			JSONArray gifArray = new JSONArray(jsonString);

			for (int idx = 0; idx < gifArray.length(); idx++) {
				JSONObject json_data = gifArray.getJSONObject(idx);
				GifItem gifitem = new GifItem();
				gifitem.gifName = json_data.getString("gif");
				gifItemList.add(gifitem);
			}

			for (int i = 0; i < gifItemList.size(); i++) {
				// Each name is prefixed with gifBaseUrl. The URLs are appended to gifUrls rather
				// than replacing it.
				gifUrls.add(ApiConfig.gifBaseUrl + gifItemList.get(i).gifName);
			}
			// With no effect picked yet, the first gif is previewed straight from its URL by
			// Glide, without going through DownloadGifTask.
			if (EffectActivity.selectedEffect == -1 && gifUrls.size() > 0) {
				Glide
						.with(SingleImageEditor.this)
						.load(gifUrls.get(0))
						.thumbnail(Glide.with(SingleImageEditor.this).load(R.drawable.loadermain))
						.diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop().into(gifView);
			}

		} catch (JSONException e) {
			Toast.makeText(SingleImageEditor.this, e.toString(), Toast.LENGTH_LONG).show();
		}

	}


//--------------BackPressed on Progress Dialog--------------------------------
	@Override
	public void onBackPressed() {
		// The back key is swallowed while the ffmpeg progress overlay shows; otherwise normal back
		// handling runs.
		if (progressLayout.getVisibility() != View.VISIBLE) {
			super.onBackPressed();
		}
	}
//---------------DownloadMusic Class AsyncTASK---------------------------------------------------
	class DownloadMusicTask extends AsyncTask<String, String, String> {
		File musicFile;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
			dialogTitleText.setText("Applying Music...");
			percentText.setText("0 %");
		}

		@Override
		protected String doInBackground(String... f_url) {
			int count;
			try {
				URL url = new URL(f_url[0]);
				URLConnection connection = url.openConnection();
				connection.connect();
				int lenghtOfFile = connection.getContentLength();
				InputStream input = new BufferedInputStream(url.openStream(), 8192);
				File ffolder = new File(Environment.getExternalStorageDirectory() + "/Lovemusic");
				if (!ffolder.exists()) {
					ffolder.mkdir();
				}
				// The name is fixed, so each song download overwrites the previous file.
				musicFile = new File(ffolder, "videomusic.mp3");
				OutputStream output = new FileOutputStream(musicFile);
				byte data[] = new byte[1024];
				long total = 0;

				while ((count = input.read(data)) != -1) {

					total += count;
					// Progress is published only when the server sends a length. total is a long,
					// so total * 100 cannot overflow; 512000 of 1024000 bytes gives 50.
					if (lenghtOfFile > 0) publishProgress("" + (int) ((total * 100) / lenghtOfFile));
					output.write(data, 0, count);
				}
				output.flush();
				output.close();
				input.close();

			} catch (Exception e) {
				Log.e("Error: ", e.getMessage());
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			percentText.setText(Integer.parseInt(progress[0]) + " %");
			// The dialog closes as soon as 100 % arrives, before onPostExecute dismisses it again.
			if(Integer.parseInt(progress[0]) >= 100){
				progressDialog.dismiss();
			}
		}

		@Override
		protected void onPostExecute(String file_url) {
			progressDialog.dismiss();
			if(musicFile != null){
				// Both editors' static musicPath fields get the same file, so the multi-image
				// editor also sees this song.
				musicPath = musicFile.getPath();
				MultipleImageEditor.musicPath = musicFile.getPath();
				playMusic();
			}else{
				Toast.makeText(getApplicationContext(), "Music can't save", Toast.LENGTH_LONG).show();
			}
		}

	}
	// --------------DownLoadGif Class AsyncTask-------------------------------------------------------------
	File downloadFile;
	class DownloadGifTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
			dialogTitleText.setText("Applying Effect...");
			percentText.setText("0 %");
		}

		@Override
		protected String doInBackground(String... f_url) {
			int count;
			try {
				URL url = new URL(f_url[0]);
				URLConnection connection = url.openConnection();
				connection.connect();
				int lenghtOfFile = connection.getContentLength();
				InputStream input = new BufferedInputStream(url.openStream(), 8192);
				File ffolder = new File(Environment.getExternalStorageDirectory() + "/LoveGif");
				if (!ffolder.exists()) {
					ffolder.mkdir();
				}
				// A timestamped name keeps earlier gifs, so a preview file from one effect is not
				// overwritten by the next download.
				downloadFile = new File(ffolder, "videogif" + System.currentTimeMillis() + ".gif");
				OutputStream output = new FileOutputStream(downloadFile);
				byte data[] = new byte[1024];
				long total = 0;

				while ((count = input.read(data)) != -1) {

					total += count;
                    if (lenghtOfFile > 0) publishProgress("" + (int) ((total * 100) / lenghtOfFile));
					output.write(data, 0, count);
				}

				output.flush();
				output.close();
				input.close();

			} catch (Exception e) {
				Log.e("Error: ", e.getMessage());
				downloadFile = null;// a failed download gives no gif, not a partial or earlier one
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			percentText.setText(Integer.parseInt(progress[0]) + " %");
		}

		@Override
		protected void onPostExecute(String file_url) {

			progressDialog.dismiss();

			// With no effect picked, this download came from Done, so the video is built at once.
			// Otherwise it came from the effect screen and is only previewed.
			if (EffectActivity.selectedEffect == -1) {
				if (downloadFile != null) {
					gifPath = downloadFile.getPath();
					// Scaling a null bitmap throws. Done starts this download only with a decoded
					// photo, so the catch is not reached from there.
					try {
						saveOverlayImage(selectedBitmap);
					} catch (NullPointerException e) {
					}
					applyGifOverlay();										
					
				} else {
					Toast.makeText(getApplicationContext(), "Gif can't save", Toast.LENGTH_LONG).show();
				}
			} else {
				if (downloadFile != null) {
					showGif(downloadFile);
				}
			}
		}

	}
	
	//------------------------Network Availability---------------------------

	private boolean isNetworkAvailable() {
		ConnectivityManager connectivity = (ConnectivityManager)
				getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] info = connectivity.getAllNetworkInfo();
		boolean isConnected = false;
		boolean isWifi = false;
		boolean isMobile = false;
		// Connected is true if any network whose type name is WIFI or MOBILE is connected; other
		// types are ignored.
		for (NetworkInfo anInfo : info) {
			if (anInfo.getTypeName().equalsIgnoreCase("WIFI")) {
				if (anInfo.isConnected()) isWifi = true;
			}
			if (anInfo.getTypeName().equalsIgnoreCase("MOBILE")) {
				if (anInfo.isConnected()) isMobile = true;
			}
		}
		isConnected = isWifi || isMobile;
		return isConnected;
	}
	
	//===========================Native Facebook ads Start=============================================
	private void loadNativeAd() {
		// Requests a native ad with the unit id from resources. Errors are ignored, so on failure
		// the ad container just stays empty.
		nativeAd = new NativeAd(getApplicationContext(), this.getString(R.string.native_ad_unit_Id));
		nativeAd.setAdListener(new NativeAdListener() {
			@Override
			public void onMediaDownloaded(Ad ad) {

			}

			@Override
			public void onError(Ad ad, AdError adError) {
			}

			@Override
			public void onAdLoaded(Ad ad) {
				// The listener shows the field nativeAd, which is the same object passed in as
				// nativeAd1 below.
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

	public void showNativeAd(NativeAd nativeAd1) {
		// Clears any earlier view binding before the ad is bound to the newly inflated layout.
		nativeAd1.unregisterView();
		NativeAdLayout nativeAdLayout = findViewById(R.id.native_ad_container);
		LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
		LinearLayout adView = (LinearLayout) inflater.inflate(R.layout.fbnative_ad, nativeAdLayout, false);
		nativeAdLayout.addView(adView);
		LinearLayout adChoicesContainer = findViewById(R.id.ad_choices_container);
		AdOptionsView adOptionsView = new AdOptionsView(getApplicationContext(), nativeAd1, nativeAdLayout);
		// The choices container is cleared first so repeated loads leave only one options view.
		adChoicesContainer.removeAllViews();
		adChoicesContainer.addView(adOptionsView, 0);
		AdIconView nativeAdIcon = adView.findViewById(R.id.native_ad_icon);
		TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
		MediaView nativeAdMedia = adView.findViewById(R.id.native_ad_media);
		TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
		TextView nativeAdBody = adView.findViewById(R.id.native_ad_body);
		TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
		Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);
		nativeAdTitle.setText(nativeAd1.getAdvertiserName());
		nativeAdBody.setText(nativeAd1.getAdBodyText());
		nativeAdSocialContext.setText(nativeAd1.getAdSocialContext());
		// INVISIBLE rather than GONE keeps the button's space, so the layout does not shift when
		// there is no call to action.
		nativeAdCallToAction.setVisibility(nativeAd1.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
		nativeAdCallToAction.setText(nativeAd1.getAdCallToAction());
		sponsoredLabel.setText(nativeAd1.getSponsoredTranslation());
		// Only the title and the call-to-action button are registered as clickable; the media and
		// icon views are passed separately to registerViewForInteraction.
		List<View> clickableViews = new ArrayList<>();
		clickableViews.add(nativeAdTitle);
		clickableViews.add(nativeAdCallToAction);
		nativeAd1.registerViewForInteraction(
				adView,
				nativeAdMedia,
				nativeAdIcon,
				clickableViews);
	}
//================================Native Facebook ads End========================================
}
