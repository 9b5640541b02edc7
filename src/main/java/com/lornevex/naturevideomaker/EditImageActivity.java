/*
 * Loads one picture, fits it to the on-screen frame, lets the user preview and apply color filters
 * and lay stickers over it, and saves the composed frame as a PNG. The static currentBitmap is the
 * unfiltered base image: the filter previews, applyFilter, both scaling methods and the capture
 * all read it, while a chosen filter only changes what imageView shows. Sticker picks and the text
 * screen's result both end in addStickerView, which wraps the static stickerBitmap in a
 * StickerView inside frameLayout. The done button captures frameLayout through captureLayout and
 * saveBitmapToFile, and the static savedFile then tells the done handler whether it can go on.
 */
package com.lornevex.naturevideomaker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.lornevex.NatureActivities.NatureEffectActivities.SingleImageEditor;
import com.lornevex.NatureActivities.NatureEffectActivities.StickerAdapter;
import com.lornevex.NatureActivities.NatureEffectActivities.FilterAdapter;
import com.lornevex.NatureActivities.NatureEffectActivities.StickerView;
import com.lornevex.NatureActivities.NatureEffectActivities.EditState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.d;
import jp.co.cyberagent.android.gpuimage.e;
import jp.co.cyberagent.android.gpuimage.g;
import jp.co.cyberagent.android.gpuimage.h;
import jp.co.cyberagent.android.gpuimage.i;
import jp.co.cyberagent.android.gpuimage.l;
import jp.co.cyberagent.android.gpuimage.n;
import jp.co.cyberagent.android.gpuimage.p;
import jp.co.cyberagent.android.gpuimage.q;
import jp.co.cyberagent.android.gpuimage.r;

/**
 * Edits one image with filters, stickers and text, then saves the composed frame as a PNG.
 * EditState.mode chooses the source and the exit. In mode 1 the image is loaded from
 * EditState.selectedImages at SwapImagesActivity.selectedPosition, and the screen returns RESULT_OK. In
 * mode 0 it uses MainActivity.selectedBitmap and opens SingleImageEditor.
 */
public class EditImageActivity extends Activity {

    private static int maxValue = 255;
    ImageView effectButton;
    ImageView stickerButton;
    ImageView textButton;
    ImageView cropButton;
    /**
     * Sticker views in stacking order: added when created, removed on delete, and moved to the end
     * by onMoveToTop.
     */
    private ArrayList<View> stickerViews;

    private final String tag = MainActivity.class.getSimpleName();

    RecyclerView filterRecycler;
    RecyclerView stickerRecycler;

    RecyclerView.LayoutManager layoutManager;

    FilterAdapter filterAdapter;
    StickerAdapter stickerAdapter;

    ImageView doneButton;
    ImageView backButton;
    ImageView imageView;
    FrameLayout frameLayout;
    /**
     * The one sticker in edit state, or null until the first sticker is added; setSelectedSticker
     * clears the previous one so at most one is in edit at a time.
     */
    StickerView selectedView;
    LinearLayout toolLayout;
    LinearLayout cropLayout;
    TextView headingText;
    /**
     * Frame size cached by the first delayed layout step in onCreate, before frameLayout is shrunk
     * to the bitmap's size; scaleToCachedFrame fits later images into this original area instead
     * of the shrunk one.
     */
    int frameHeight;
    int frameWidth;


    /**
     * Static, so it outlives this instance; onCreate clears it and saveBitmapToFile sets it to the
     * new file, or to null when writing fails.
     */
    public static File savedFile;

    /**
     * Static unfiltered base image, scaled to the frame. Filters work on copies of it, so picking
     * another filter starts again from this bitmap instead of stacking effects.
     */
    public static Bitmap currentBitmap;
    /**
     * Static image for the next sticker; loadSticker sets it from assets, and addStickerView uses
     * whatever it holds at that moment.
     */
    public static Bitmap stickerBitmap;
    /**
     * Filter previews, where index n holds the same effect that applyFilter shows for position n.
     */
    public static Bitmap[] filterPreviews;

    String[] filterNames = null;
    /**
     * Collects each sticker view as it is added; kept apart from stickerViews, which onDelete and
     * onMoveToTop update.
     */
    ArrayList<StickerView> stickerViewList = new ArrayList<StickerView>();
    /**
     * Asset file names under the sticker folder, re-read on each sticker-button click; loadSticker
     * indexes into it by adapter position.
     */
    String[] stickerNames = null;

    private AdView adView;
    InterstitialAd interstitialAd;


    /**
     * Builds the screen in one pass: sizes the tool buttons, loads and orients the base image for
     * the current mode, then schedules the fit-to-frame step and wires every button.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.editimage);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // for banner ad
        adView = new AdView(this, getString(R.string.banner_ad_unit_id), AdSize.BANNER_HEIGHT_50);
        // Find the Ad Container
        LinearLayout adContainer = findViewById(R.id.banner_container);
        // Add the ad view to your activity layout
        adContainer.addView(adView);
        // Request an ad
        adView.loadAd();


        toolLayout = findViewById(R.id.pd1);

        backButton = findViewById(R.id.bck_ed);
        doneButton = findViewById(R.id.done_ed);
        imageView = findViewById(R.id.img);
        cropButton = findViewById(R.id.btn_crop);
        effectButton = findViewById(R.id.btn_effect);
        frameLayout = findViewById(R.id.fl);
        stickerButton = findViewById(R.id.btn_sticker);
        textButton = findViewById(R.id.btn_text);
        headingText=findViewById(R.id.txtheading);
        Typeface tf=Typeface.createFromAsset(getAssets(),"MontserratAlternates-Regular.ttf");
        headingText.setTypeface(tf);
        cropLayout = findViewById(R.id.llcrop);

        // The crop row is shown in every mode except 0.
        if (EditState.mode == 0) {
            cropLayout.setVisibility(View.GONE);
        } else {
            cropLayout.setVisibility(View.VISIBLE);
        }

        //for button size set
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((getResources().getDisplayMetrics().widthPixels * 194 / 1080),
                (getResources().getDisplayMetrics().heightPixels * 161 / 1920));
        // The params above scale a 194 by 161 button from a 1080 by 1920 layout to the real
        // screen; on 720 by 1280 they give 720*194/1080 = 129 by 1280*161/1920 = 107 pixels. All
        // four tool buttons share this one params object.
        layoutParams.gravity = Gravity.CENTER;
        cropButton.setLayoutParams(layoutParams);
        effectButton.setLayoutParams(layoutParams);
        stickerButton.setLayoutParams(layoutParams);
        textButton.setLayoutParams(layoutParams);


        stickerViews = new ArrayList<View>();

        // Cleared here because the field is static and may still hold the path from an earlier
        // save.
        savedFile = null;

        // Fourteen slots, one for each filter position 0 to 13.
        filterPreviews = new Bitmap[14];

        filterRecycler = findViewById(R.id.recycler_view_filter);
        filterRecycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        filterRecycler.setLayoutManager(layoutManager);

        stickerRecycler = findViewById(R.id.recycler_view_sticker);
        stickerRecycler.setHasFixedSize(true);
        // A second manager is created because a LayoutManager can be attached to only one
        // RecyclerView at a time.
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        stickerRecycler.setLayoutManager(layoutManager);

        // Mode 1 reads the image from the URI at the shared selected position, then corrects its
        // orientation.
        if (EditState.mode == 1) {

            try {

                // If decoding fails, the editor says so and closes.
                currentBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), Uri.parse(EditState.selectedImages.get(SwapImagesActivity.selectedPosition)));

            } catch (Exception e) {
                currentBitmap = null;
            }
            if (currentBitmap == null) {
                Toast.makeText(getApplicationContext(), "Image can't load", Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            // The DATA column gives a file path, which getExifRotation needs to read the
            // orientation tag from the file itself.
            String[] filePathColumns = {MediaStore.Images.Media.DATA};
            Cursor c = getContentResolver().query(Uri.parse(EditState.selectedImages.get(SwapImagesActivity.selectedPosition)), filePathColumns, null, null, null);
            c.moveToFirst();
            int columnIndex = c.getColumnIndex(filePathColumns[0]);
            String imagePath = c.getString(columnIndex);
            c.close();
            Uri uri = Uri.parse(EditState.selectedImages.get(SwapImagesActivity.selectedPosition));
            // Applies the EXIF angle so a sideways photo shows upright; with no rotation tag the
            // angle is 0.
            int degree = getExifRotation(this, uri, imagePath);
            currentBitmap = rotateBitmap(currentBitmap, degree);

        } else if (EditState.mode == 0) {

            // Mode 0 takes the bitmap held by MainActivity as is, with no EXIF rotation.
            currentBitmap = MainActivity.selectedBitmap;

        }

        // Runs a second later on the main thread, by which time frameLayout has been measured;
        // before its first layout its width and height read 0. The frame size is cached first,
        // then the bitmap is scaled and the frame and image view are both set to exactly the
        // bitmap's size.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A null bitmap skips this whole step and leaves the frame at its layout size.
                if (currentBitmap != null) {
                    frameHeight = frameLayout.getHeight();
                    frameWidth = frameLayout.getWidth();
                    currentBitmap = scaleToFrame();

                    imageView.setImageBitmap(currentBitmap);
                    RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
                    rlParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    frameLayout.setLayoutParams(rlParams);

                    FrameLayout.LayoutParams lpImageView = new FrameLayout.LayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
                    lpImageView.gravity = Gravity.CENTER;
                    imageView.setLayoutParams(lpImageView);

                    imageView.setImageBitmap(currentBitmap);
                }
            }
        }, 1000);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // A tap that reaches the frame itself ends editing of the selected sticker.
        frameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedView != null)
                    selectedView.setInEdit(false);
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The save and exit run only inside onAdClosed, so they wait for the interstitial
                // manager's callback.
                InterstitialAdManager.getInstance().showAd(EditImageActivity.this, new InterstitialAdManager.AdCallback() {
                    @Override
                    public void onAdClosed() {
                        // Hides both lists and takes the selected sticker out of edit state before
                        // the frame is captured.
                        stickerRecycler.setVisibility(View.GONE);
                        filterRecycler.setVisibility(View.GONE);

                        if (selectedView != null)
                            selectedView.setInEdit(false);

                        // Pins the frame and image view to the bitmap's size again so the capture
                        // has the image's dimensions.
                        RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
                        rlParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                        frameLayout.setLayoutParams(rlParams);

                        FrameLayout.LayoutParams lpImageView = new FrameLayout.LayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
                        lpImageView.gravity = Gravity.CENTER;
                        imageView.setLayoutParams(lpImageView);

                        // Captures frameLayout, which holds the image view with any chosen filter
                        // and every sticker; savedFile is null afterwards if the write failed.
                        saveBitmapToFile(captureLayout(frameLayout));

                        // Mode 1 returns RESULT_OK whether or not the save worked; mode 0 needs
                        // the file and passes its path under the videourl extra.
                        if (EditState.mode == 1) {

                            setResult(RESULT_OK);
                            finish();

                        } else if (EditState.mode == 0) {

                            if (savedFile != null) {
                                Intent intent = new Intent(EditImageActivity.this, SingleImageEditor.class);
                                intent.putExtra("videourl", savedFile.getAbsolutePath());
                                startActivity(intent);
                                finish();
                            } else {
                                Toast.makeText(getApplicationContext(), "Image Can't save ", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });

            }
        });

        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stickerRecycler.setVisibility(View.GONE);
                filterRecycler.setVisibility(View.GONE);

                Intent intent = new Intent(EditImageActivity.this, CropImageActivity.class);
                // Request 111 is handled in onActivityResult by refitting currentBitmap to the
                // cached frame size.
                startActivityForResult(intent, 111);
            }
        });

        stickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The button toggles the sticker list and always hides the filter list.
                if (stickerRecycler.getVisibility() == View.VISIBLE) {
                    stickerRecycler.setVisibility(View.GONE);
                } else {
                    stickerRecycler.setVisibility(View.VISIBLE);
                }
                filterRecycler.setVisibility(View.GONE);

                // Names are re-read and a new adapter built on every click; if listing fails, the
                // previous names, or null the first time, go to the adapter.
                try {
                    stickerNames = getAssets().list("sticker");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                stickerAdapter = new StickerAdapter(EditImageActivity.this, stickerNames);

                stickerRecycler.setAdapter(stickerAdapter);
            }
        });

        textButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent in = new Intent(EditImageActivity.this, AddTextToImage.class);
                // Request 222 adds a sticker view from stickerBitmap when this screen returns
                // RESULT_OK.
                startActivityForResult(in, 222);
            }
        });

        effectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The dialog stays up until the runnable ends. The runnable is posted to a Handler
                // on this thread, so all fourteen full-size filter passes run on the main thread
                // after a two-second delay.
                filterRecycler.setVisibility(View.VISIBLE);
                final ProgressDialog pd = new ProgressDialog(EditImageActivity.this);
                pd.setMessage("Please Wait!");
                pd.show();

                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Each preview is a full-size filtered copy of currentBitmap in the same
                        // order as applyFilter; keep both in step when adding or reordering
                        // filters.
                        GPUImage gpuImage = new GPUImage(EditImageActivity.this);
                        gpuImage.setFilter(new l());
                        Bitmap newImage = gpuImage.getBitmapWithFilterApplied(currentBitmap);

                        filterPreviews[0] = newImage;

                        gpuImage = new GPUImage(EditImageActivity.this);
                        gpuImage.setFilter(new r());
                        newImage = gpuImage.getBitmapWithFilterApplied(currentBitmap);

                        filterPreviews[1] = newImage;

                        gpuImage = new GPUImage(EditImageActivity.this);
                        gpuImage.setFilter(new q());
                        newImage = gpuImage.getBitmapWithFilterApplied(currentBitmap);

                        filterPreviews[2] = newImage;

                        gpuImage = new GPUImage(EditImageActivity.this);
                        gpuImage.setFilter(new i());
                        newImage = gpuImage.getBitmapWithFilterApplied(currentBitmap);

                        filterPreviews[3] = newImage;

                        gpuImage = new GPUImage(EditImageActivity.this);
                        gpuImage.setFilter(new g());
                        newImage = gpuImage.getBitmapWithFilterApplied(currentBitmap);

                        filterPreviews[4] = newImage;

                        // Slots 5, 6, 9 and 13 use this class's own per-pixel filters, each called
                        // with a 5 degree shift.
                        filterPreviews[5] = applyCoolFilter(currentBitmap, 5);
                        filterPreviews[6] = applyWarmFilter(currentBitmap, 5);

                        gpuImage = new GPUImage(EditImageActivity.this);
                        gpuImage.setFilter(new e());
                        newImage = gpuImage.getBitmapWithFilterApplied(currentBitmap);

                        filterPreviews[7] = newImage;

                        gpuImage = new GPUImage(EditImageActivity.this);
                        gpuImage.setFilter(new p());
                        newImage = gpuImage.getBitmapWithFilterApplied(currentBitmap);

                        filterPreviews[8] = newImage;

                        filterPreviews[9] = applyHueShiftDarkFilter(currentBitmap, 5);

                        gpuImage = new GPUImage(EditImageActivity.this);
                        gpuImage.setFilter(new n());
                        newImage = gpuImage.getBitmapWithFilterApplied(currentBitmap);

                        filterPreviews[10] = newImage;

                        gpuImage = new GPUImage(EditImageActivity.this);
                        gpuImage.setFilter(new h());
                        newImage = gpuImage.getBitmapWithFilterApplied(currentBitmap);

                        filterPreviews[11] = newImage;

                        gpuImage = new GPUImage(EditImageActivity.this);
                        gpuImage.setFilter(new d());
                        newImage = gpuImage.getBitmapWithFilterApplied(currentBitmap);

                        filterPreviews[12] = newImage;

                        filterPreviews[13] = applyHueShiftFilter(currentBitmap, 5);

                        // The adapter is rebuilt each time with the fresh previews and the current
                        // filterNames value.
                        filterAdapter = new FilterAdapter(EditImageActivity.this, filterNames, filterPreviews);
                        filterRecycler.setVisibility(View.VISIBLE);
                        stickerRecycler.setVisibility(View.GONE);

                        filterRecycler.setAdapter(filterAdapter);
                        pd.cancel();
                    }
                };
                new Handler().postDelayed(runnable, 2000);

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only RESULT_OK acts; a cancelled crop or text screen leaves the image and stickers as
        // they were.
        if (resultCode == RESULT_OK) {

            switch (requestCode) {
                case 111:
                    // Waits a second, then fits currentBitmap into the cached frame size; the live
                    // frame has already been shrunk to the previous bitmap, so fitting to it could
                    // only ever shrink the image.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            currentBitmap = scaleToCachedFrame();
                            imageView.setImageBitmap(currentBitmap);
                            RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
                            rlParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                            frameLayout.setLayoutParams(rlParams);

                            FrameLayout.LayoutParams lpImageView = new FrameLayout.LayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
                            lpImageView.gravity = Gravity.CENTER;
                            imageView.setLayoutParams(lpImageView);

                        }
                    }, 1000);

                    break;

                case 222:
                    // Wraps the current stickerBitmap in a new sticker view; this class does not
                    // set stickerBitmap on this path.
                    addStickerView();
                    break;
            }
        }
    }

    /**
     * Recolors each pixel with integer math: r, g and b are mixed into an intensity i and two
     * chroma values q and ie, that pair is rotated by the given angle, and r, g and b are rebuilt
     * from the rotated pair plus i, each clamped to 0..255.
     */
    public static Bitmap applyHueShiftFilter(Bitmap original, int hueShift) {
        int width = original.getWidth();
        int height = original.getHeight();
        int[] pixels = new int[width * height];
        original.getPixels(pixels, 0, width, 0, 0, width, height);
        double degrees = hueShift;
        double radians = degrees * 3.14159 / 180.0;
        // Sine and cosine are fixed point, scaled by 256; for 5 degrees, about 0.0873 radians,
        // they truncate to 22 and 255.
        int sinHueShift = (int) (Math.sin(radians) * 256.0);
        int cosHueShift = (int) (Math.cos(radians) * 256.0);

        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
//                get the colors
                int r = pixels[x + y * width] >> 16 & 0xff;
                int g = pixels[x + y * width] >> 8 & 0xff;
                int b = pixels[x + y * width] & 0xff;
//                calculate the intensity
                int q = (r * 100 - g * 59 - b * 11) / 100;
                int p = (g * 41 + r * 30 - b * 11) / 100;
                int ie = (r * 30 - g * 59 + b * 89) / 100;
                int i = (r * 30 + g * 59 + b * 11) / 100;
                int x2 = (sinHueShift * ie + cosHueShift * q) / 256;
                int y2 = (ie * cosHueShift - q * sinHueShift) / 256;
//                putting colors
                int dg = (x2 * -51 - y2 * 19) / 100;
                r = x2 + i;
                if (r < 0) {
                    r = 0;
                } else if (r > 255) {
                    r = 255;
                }
                g = dg + i;
                if (g < 0) {
                    g = 0;
                } else if (g > 255) {
                    g = 255;
                }
                b = i + y2;
                if (b < 0) {
                    b = 0;
                } else if (b > 255) {
                    b = 255;
                }
                // Alpha is forced to 255, so any transparency in the source is dropped.
                pixels[x + y * width] = 255 << 24 | r << 16 | g << 8 | b;
            }
        }

        // The result is a new bitmap in the source's config; the source pixels are left unchanged.
        Bitmap hue = Bitmap.createBitmap(width, height, original.getConfig());
        hue.setPixels(pixels, 0, width, 0, 0, width, height);
        return hue;
    }

    /**
     * Same pipeline as applyHueShiftFilter, but with negated red weights in q, p, ie and i, which
     * lowers intensity and can push red to 0.
     */
    public static Bitmap applyHueShiftDarkFilter(Bitmap original, int hueShift) {
        int width = original.getWidth();
        int height = original.getHeight();
        int[] pixels = new int[width * height];
        original.getPixels(pixels, 0, width, 0, 0, width, height);
        double degrees = hueShift;
        double radians = degrees * 3.14159 / 180.0;
        int sinHueShift = (int) (Math.sin(radians) * 256.0);
        int cosHueShift = (int) (Math.cos(radians) * 256.0);

        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
//                get the colors
                int r = pixels[x + y * width] >> 16 & 0xff;
                int g = pixels[x + y * width] >> 8 & 0xff;
                int b = pixels[x + y * width] & 0xff;
//                calculate the intensity
                int q = (r * -70 - g * 59 - b * 11) / 100;
                int p = (g * 41 + r * -30 - b * 11) / 100;
                int ie = (r * -30 - g * 59 + b * 89) / 100;
                int i = (r * -30 + g * 59 + b * 11) / 100;
                int x2 = (sinHueShift * ie + cosHueShift * q) / 256;
                int y2 = (ie * cosHueShift - q * sinHueShift) / 256;
//                putting colors
                int dg = (x2 * -51 - y2 * 19) / 100;
                r = x2 + i;
                if (r < 0) {
                    r = 0;
                } else if (r > 255) {
                    r = 255;
                }
                g = dg + i;
                if (g < 0) {
                    g = 0;
                } else if (g > 255) {
                    g = 255;
                }
                b = i + y2;
                if (b < 0) {
                    b = 0;
                } else if (b > 255) {
                    b = 255;
                }
                pixels[x + y * width] = 255 << 24 | r << 16 | g << 8 | b;
            }
        }
        Bitmap hue = Bitmap.createBitmap(width, height, original.getConfig());
        hue.setPixels(pixels, 0, width, 0, 0, width, height);
        return hue;
    }

    /**
     * Same pipeline again, with red weighted 100 in i, 20 in q and -10 in ie, which lifts
     * intensity for most pixels.
     */
    public static Bitmap applyCoolFilter(Bitmap original, int hueShift) {
        int width = original.getWidth();
        int height = original.getHeight();
        int[] pixels = new int[width * height];
        original.getPixels(pixels, 0, width, 0, 0, width, height);
        double degrees = hueShift;
        double radians = degrees * 3.14159 / 180.0;
        int sinHueShift = (int) (Math.sin(radians) * 256.0);
        int cosHueShift = (int) (Math.cos(radians) * 256.0);

        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
//                get the colors
                int r = pixels[x + y * width] >> 16 & 0xff;
                int g = pixels[x + y * width] >> 8 & 0xff;
                int b = pixels[x + y * width] & 0xff;
//                calculate the intensity
                int q = (r * 20 - g * 59 - b * 11) / 100;
                int p = (r * -50 + g * 41 - b * 11) / 100;
                int ie = (r * -10 - g * 59 + b * 89) / 100;
                int i = (r * 100 + g * 59 + b * 11) / 100;
                int x2 = (sinHueShift * ie + cosHueShift * q) / 256;
                int y2 = (ie * cosHueShift - q * sinHueShift) / 256;
//                putting colors
                int dg = (x2 * -51 - y2 * 19) / 100;
                r = x2 + i;
                if (r < 0) {
                    r = 0;
                } else if (r > 255) {
                    r = 255;
                }
                g = dg + i;
                if (g < 0) {
                    g = 0;
                } else if (g > 255) {
                    g = 255;
                }
                b = i + y2;
                if (b < 0) {
                    b = 0;
                } else if (b > 255) {
                    b = 255;
                }
                pixels[x + y * width] = 255 << 24 | r << 16 | g << 8 | b;
            }
        }

        Bitmap hue = Bitmap.createBitmap(width, height, original.getConfig());
        hue.setPixels(pixels, 0, width, 0, 0, width, height);
        return hue;
    }

    /**
     * Same pipeline; the red weight 70 in q makes q exactly 0 for any gray pixel, so a gray's
     * shift comes from ie alone.
     */
    public static Bitmap applyWarmFilter(Bitmap original, int hueShift) {
        int width = original.getWidth();
        int height = original.getHeight();
        int[] pixels = new int[width * height];
        original.getPixels(pixels, 0, width, 0, 0, width, height);

        double degrees = hueShift;
        double radians = degrees * 3.14159 / 180.0;
        int sinHueShift = (int) (Math.sin(radians) * 256.0);
        int cosHueShift = (int) (Math.cos(radians) * 256.0);

        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {

                int r = pixels[x + y * width] >> 16 & 0xff;
                int g = pixels[x + y * width] >> 8 & 0xff;
                int b = pixels[x + y * width] & 0xff;

                // Worked example, gray 100: q = 0, ie = 60, i = 100; x2 = 1320/256 = 5, y2 =
                // 15300/256 = 59, dg = -13, giving 105, 87, 159.
                int q = (r * 70 - g * 59 - b * 11) / 100;
                int p = (r * -30 + g * 41 - b * 11) / 100;
                int ie = (r * 30 - g * 59 + b * 89) / 100;
                int i = (r * 30 + g * 59 + b * 11) / 100;
                int x2 = (sinHueShift * ie + cosHueShift * q) / 256;
                int y2 = (ie * cosHueShift - q * sinHueShift) / 256;

                int dg = (x2 * -51 - y2 * 19) / 100;
                r = x2 + i;
                if (r < 0) {
                    r = 0;
                } else if (r > 255) {
                    r = 255;
                }
                g = dg + i;
                if (g < 0) {
                    g = 0;
                } else if (g > 255) {
                    g = 255;
                }
                b = i + y2;
                if (b < 0) {
                    b = 0;
                } else if (b > 255) {
                    b = 255;
                }
                pixels[x + y * width] = 255 << 24 | r << 16 | g << 8 | b;
            }
        }
        Bitmap hue = Bitmap.createBitmap(width, height, original.getConfig());
        hue.setPixels(pixels, 0, width, 0, 0, width, height);
        return hue;
    }

    /**
     * Writes a PNG named after the current time in milliseconds. savedFile holds its path, or null
     * when the write fails. The quality value
     * 90 has no effect, since PNG is lossless. The result of mkdirs is ignored.
     */
    public static void saveBitmapToFile(Bitmap bitmap) {
        File directory = new File("/sdcard/2131623966");
        directory.mkdirs();
        Bitmap outputBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), false);
        // The name comes from the current millisecond; a file already at that name is deleted
        // before writing.
        String fileName = "Image-" + System.currentTimeMillis() + ".png";
        File file = new File(directory, fileName);
        // Set before the write, so only the catch below turns a failed write back into null.
        savedFile = file;
        if (file.exists()) file.delete();
        try {
            FileOutputStream out = new FileOutputStream(file);
            outputBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
            savedFile = null;
        }
    }

    /**
     * Shows filter position 0 to 13 by putting a new bitmap in imageView only; currentBitmap stays
     * unfiltered, so picks replace each other, and the capture on done takes whatever the view
     * shows. Any other position changes nothing.
     */
    public void applyFilter(int position) {

        if (position == 0) {
            GPUImage gpuImage = new GPUImage(this);
            gpuImage.setFilter(new l());
            Bitmap newImage = gpuImage.getBitmapWithFilterApplied(currentBitmap);

            imageView.setImageBitmap(newImage);
        }

        if (position == 1) {
            GPUImage gpuImage = new GPUImage(this);
            gpuImage.setFilter(new r());
            Bitmap newImage = gpuImage.getBitmapWithFilterApplied(currentBitmap);
            imageView.setImageBitmap(newImage);
        }

        if (position == 2) {
            GPUImage gpuImage = new GPUImage(this);
            gpuImage.setFilter(new q());
            Bitmap newImage = gpuImage.getBitmapWithFilterApplied(currentBitmap);
            imageView.setImageBitmap(newImage);
        }

        if (position == 3) {
            GPUImage gpuImage = new GPUImage(this);
            gpuImage.setFilter(new i());
            Bitmap newImage = gpuImage.getBitmapWithFilterApplied(currentBitmap);
            imageView.setImageBitmap(newImage);
        }

        if (position == 4) {
            GPUImage gpuImage = new GPUImage(this);
            gpuImage.setFilter(new g());
            Bitmap newImage = gpuImage.getBitmapWithFilterApplied(currentBitmap);
            imageView.setImageBitmap(newImage);
        }

        if (position == 5) {

            Bitmap newImage = applyCoolFilter(currentBitmap, 5);
            imageView.setImageBitmap(newImage);
        }

        if (position == 6) {
            Bitmap newImage = applyWarmFilter(currentBitmap, 5);
            imageView.setImageBitmap(newImage);
        }

        if (position == 7) {
            GPUImage gpuImage = new GPUImage(this);
            gpuImage.setFilter(new e());
            Bitmap newImage = gpuImage.getBitmapWithFilterApplied(currentBitmap);
            imageView.setImageBitmap(newImage);
        }

        if (position == 8) {
            GPUImage gpuImage = new GPUImage(this);
            gpuImage.setFilter(new p());
            Bitmap newImage = gpuImage.getBitmapWithFilterApplied(currentBitmap);
            imageView.setImageBitmap(newImage);
        }

        if (position == 9) {
            Bitmap newImage = applyHueShiftDarkFilter(currentBitmap, 5);
            imageView.setImageBitmap(newImage);
        }

        if (position == 10) {
            GPUImage gpuImage = new GPUImage(this);
            gpuImage.setFilter(new n());
            Bitmap newImage = gpuImage.getBitmapWithFilterApplied(currentBitmap);
            imageView.setImageBitmap(newImage);
        }

        if (position == 11) {
            GPUImage gpuImage = new GPUImage(this);
            gpuImage.setFilter(new h());
            Bitmap newImage = gpuImage.getBitmapWithFilterApplied(currentBitmap);
            imageView.setImageBitmap(newImage);
        }

        if (position == 12) {
            GPUImage gpuImage = new GPUImage(this);
            gpuImage.setFilter(new d());
            Bitmap newImage = gpuImage.getBitmapWithFilterApplied(currentBitmap);
            imageView.setImageBitmap(newImage);
        }

        if (position == 13) {
            Bitmap newImage = applyHueShiftFilter(currentBitmap, 5);
            imageView.setImageBitmap(newImage);
        }
    }

    /**
     * Loads the asset at position in the last listed stickerNames and adds it as a new, selected
     * sticker. If the asset fails to open, the stack trace is printed and decodeStream is handed
     * null.
     */
    public void loadSticker(int position) {

        InputStream ims = null;
        try {
            ims = getAssets().open("sticker/" + stickerNames[position]);
        } catch (IOException e) {
            e.printStackTrace();
        }
        stickerBitmap = BitmapFactory.decodeStream(ims);

        addStickerView();


    }

    /**
     * Sets frameLayout and imageView to the bitmap's size, then copies the given layout's drawing
     * cache into a new bitmap, so the returned image does not share the cache's pixels.
     */
    public Bitmap captureLayout(FrameLayout layout) {

        RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
        rlParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        frameLayout.setLayoutParams(rlParams);

        FrameLayout.LayoutParams lpImageView = new FrameLayout.LayoutParams(currentBitmap.getWidth(), currentBitmap.getHeight());
        lpImageView.gravity = Gravity.CENTER;
        imageView.setLayoutParams(lpImageView);

        layout.setDrawingCacheEnabled(true);
        layout.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(layout.getDrawingCache(true));
        return bitmap;
    }

    /**
     * Creates a sticker view of stickerBitmap that fills frameLayout, records it in both lists and
     * makes it the selected one. Its listener removes it on delete, moves the selection on tap and
     * moves it to the end of stickerViews on move-to-top.
     */
    private void addStickerView() {
        final StickerView stickerView = new StickerView(this);
        stickerView.setImageBitmap(stickerBitmap);
        stickerView.setOperationListener(new StickerView.StickerOperationListener() {
            @Override
            public void onDelete() {
                stickerViews.remove(stickerView);
                frameLayout.removeView(stickerView);
            }

            @Override
            public void onSelected(StickerView stickerView) {
                // The previous sticker leaves edit state before the tapped one enters it.
                selectedView.setInEdit(false);

                selectedView = stickerView;
                selectedView.setInEdit(true);
            }

            @Override
            public void onMoveToTop(StickerView stickerView) {
                // A sticker already last is already on top, so nothing moves; with three stickers,
                // moving the first gives the order second, third, first.
                int position = stickerViews.indexOf(stickerView);
                if (position == stickerViews.size() - 1) {
                    return;
                }
                StickerView stickerTemp = (StickerView) stickerViews.remove(position);
                stickerViews.add(stickerViews.size(), stickerTemp);
            }
        });
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        frameLayout.addView(stickerView, params);
        stickerViews.add(stickerView);
        setSelectedSticker(stickerView);

        // selectedView is the new sticker here, since setSelectedSticker has just assigned it.
        stickerViewList.add(selectedView);
    }

    /**
     * A null previous selection, as when the first sticker is added, is skipped before the new one
     * enters edit state.
     */
    private void setSelectedSticker(StickerView view) {
        if (selectedView != null) {
            selectedView.setInEdit(false);
        }
        selectedView = view;
        selectedView.setInEdit(true);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Returns a rotated copy through a Matrix with filtering on; right angles swap the sides, so
     * 4000 by 3000 at 90 degrees gives 3000 by 4000.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int angle) {

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        Matrix matrix = new Matrix();
        matrix.setRotate(angle);

        return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
    }

    /**
     * Reads the EXIF orientation from the file at path and maps ROTATE_90, ROTATE_180 and
     * ROTATE_270 to those degrees. Every other value, including normal, missing or mirrored tags,
     * and any exception while reading, gives 0. imageUri is used only for notifyChange.
     */
    public int getExifRotation(Context context, Uri imageUri, String path) {
        int rotate = 0;
        try {

            context.getContentResolver().notifyChange(imageUri, null);
            File imageFile = new File(path);

            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }

            Log.i("RotateImage", "Exif orientation: " + orientation);
            Log.i("RotateImage", "Rotate value: " + rotate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotate;
    }

    /**
     * Fits currentBitmap into the frame's current size, keeping its aspect ratio with integer
     * math. 4000 by 3000 into 1080 by 1200: height 3000*1080/4000 = 810 fits, giving 1080 by 810.
     * 2000 by 1000 into 500 by 200: height 250 is too tall, so width becomes 500*200/250 = 400,
     * giving 400 by 200.
     */
    public Bitmap scaleToFrame() {

        int targetWidth = frameLayout.getWidth();
        int targetHeight = frameLayout.getHeight();
        int bitmapWidth = currentBitmap.getWidth();
        int bitmapHeight = currentBitmap.getHeight();

        // fit the bitmap inside the frame, keeping its aspect ratio
        if (bitmapWidth >= bitmapHeight) {
            int scaledHeight = bitmapHeight * targetWidth / bitmapWidth;
            if (scaledHeight > targetHeight) {
                targetWidth = targetWidth * targetHeight / scaledHeight;
            } else {
                targetHeight = scaledHeight;
            }
        } else {
            int scaledWidth = bitmapWidth * targetHeight / bitmapHeight;
            if (scaledWidth > targetWidth) {
                targetHeight = targetHeight * targetWidth / scaledWidth;
            } else {
                targetWidth = scaledWidth;
            }
        }

        return Bitmap.createScaledBitmap(currentBitmap, targetWidth, targetHeight, true);
    }

    /**
     * Same fit as scaleToFrame, but against frameWidth and frameHeight saved before the frame was
     * resized. Portrait example, 1000 by 2000 into 1080 by 1200: width 1000*1200/2000 = 600 fits,
     * giving 600 by 1200.
     */
    public Bitmap scaleToCachedFrame() {

        int targetWidth = frameWidth;
        int targetHeight = frameHeight;
        int bitmapWidth = currentBitmap.getWidth();
        int bitmapHeight = currentBitmap.getHeight();

        // fit the bitmap inside the frame size saved earlier, keeping its aspect ratio
        if (bitmapWidth >= bitmapHeight) {
            int scaledHeight = bitmapHeight * targetWidth / bitmapWidth;
            if (scaledHeight > targetHeight) {
                targetWidth = targetWidth * targetHeight / scaledHeight;
            } else {
                targetHeight = scaledHeight;
            }
        } else {
            int scaledWidth = bitmapWidth * targetHeight / bitmapHeight;
            if (scaledWidth > targetWidth) {
                targetHeight = targetHeight * targetWidth / scaledWidth;
            } else {
                targetWidth = scaledWidth;
            }
        }

        return Bitmap.createScaledBitmap(currentBitmap, targetWidth, targetHeight, true);
    }

    /**
     * Releases the banner and, when one is held, the interstitial field.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (adView != null) {
            adView.destroy();
        }

        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
    }
}
