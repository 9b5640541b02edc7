/*
 * Lets the user pick images from the device's MediaStore, grouped by folder bucket, and collects
 * the picks into a horizontal strip. BucketLoadTask queries MediaStore in the background.
 * loadBucketsFromMediaStore puts one cover MediaEntry per bucket into foundImages and one
 * BucketInfo per bucket into ScreenUtils.bucketInfos. onBucketsLoaded then pairs these two lists
 * by index into Bucket objects for bucketGrid. ImageLoadTask wraps the chosen bucket's images as
 * SelectableImage entries for imageGrid. animateNewImage moves a tapped image into the strip and
 * wires its remove button. Views, lists, adapters and counts are static fields, while the picks
 * themselves live in EditState.selectedImages.
 */
package com.lornevex.naturevideomaker;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.lornevex.NatureActivities.NatureEffectActivities.BucketAdapter;
import com.lornevex.NatureActivities.NatureEffectActivities.ImageAdapter;
import com.lornevex.NatureActivities.NatureEffectActivities.MediaEntry;
import com.lornevex.NatureActivities.NatureEffectActivities.SelectableImage;
import com.lornevex.NatureActivities.NatureEffectActivities.BucketInfo;
import com.lornevex.NatureActivities.NatureEffectActivities.ImageItem;
import com.lornevex.NatureActivities.NatureEffectActivities.Bucket;
import com.lornevex.NatureActivities.NatureEffectActivities.EditState;
import com.lornevex.NatureActivities.NatureEffectActivities.ScreenUtils;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lets the user pick a bucket, pick images from it into a horizontal strip, and then continue to
 * SwapImagesActivity. The picks are kept in EditState.selectedImages.
 */
public class MultipleImageSelect extends FragmentActivity {
    /**
     * buckets holds the built buckets sorted by Bucket.comparator, and displayBuckets holds the
     * same objects in reverse order; bucketGrid, selectBucket and ImageLoadTask index into
     * displayBuckets.
     */
    public static ArrayList<Bucket> buckets = new ArrayList<>();
    public static ArrayList<Bucket> displayBuckets = new ArrayList<>();
    /**
     * Backs imageGrid; ImageLoadTask fills it from the bucket at bucketPosition.
     */
    public static ArrayList<SelectableImage> bucketImages = new ArrayList<>();
    public static GridView bucketGrid;
    public static GridView imageGrid;
    public static RelativeLayout gridContainer;
    public static LinearLayout selectedContainer;
    public static LottieAnimationView loader;
    public static TextView totalText;
    public static TextView selectedText;
    public static BucketAdapter bucketAdapter;
    public static ImageAdapter imageAdapter;
    /**
     * The number shown in selectedText; animateNewImage, the strip's remove buttons, onDeleteClick
     * and ImageLoadTask each overwrite it.
     */
    public static int selectedCount = 0;
    /**
     * Index into displayBuckets whose total is shown once buckets load; onCreate resets it to 0.
     */
    public static int defaultBucket = 0;
    /**
     * When true, onCreate empties EditState.selectedImages, so the picker starts with no picks.
     */
    public static Boolean clearOnStart = true;
    public static MultipleImageSelect instance = null;
    public static int lastSelectedCount = 0;
    /**
     * Grows by one per strip item and is never reset here; each item and its remove button share
     * the same string tag, which the remove click uses to find its item.
     */
    static int itemTagCounter;
    /**
     * When true, animateNewImage skips both thumbnail lookups, including the whole
     * end-of-animation step.
     */
    public static boolean noThumbnails = false;
    private static String appFolderPath = null;
    TextView deleteButton;
    RelativeLayout toolbar;
    ImageView backButton;
    TextView titleText;
    Applicationclass appInstance;
    LinearLayout moveArea;
    HorizontalScrollView horizontalList;
    LinearLayout parentView;
    /**
     * Number of strip slots the fly-in animation has filled; it sets the animation's x target and
     * is reset by onDeleteClick and by removals.
     */
    int slotIndex = 0;
    /**
     * Index into displayBuckets of the bucket that ImageLoadTask reads; selectBucket sets it.
     */
    int bucketPosition = 0;
    /**
     * Written by ImageLoadTask on its background thread and read in onPostExecute; it counts the
     * bucket's images already in EditState.selectedImages.
     */
    int selectedInBucket = 0;
    boolean loaded = true;
    int pendingIndex = 0;
    int lastIndex = 0;
    /**
     * getDimension returns pixels as a float, and the cast truncates it; this is the side length
     * of the flying view and the width the removal animation shrinks from.
     */
    int imageSize;
    int spanCount = 1;
    ImageView nextButton;
    String currentPath = null;
    /**
     * Clears the strip and all picks, then resets the counters and slotIndex, so the next picked
     * image flies to the first slot again.
     */
    View.OnClickListener onDeleteClick = new View.OnClickListener() {
        public void onClick(View v) {
            selectedContainer.removeAllViews();
            EditState.selectedImages.clear();
            refreshAdapters();
            selectedText.setText("Select 0 image");
            selectedCount = 0;
            slotIndex = 0;
            if (imageAdapter != null)
                imageAdapter.setSelectedCount(0);
        }
    };
    private AdView adView;
    /**
     * Needs at least two picks, so sizes 0 and 1 both only show a toast. Nothing is put in the
     * intent; the picks stay in EditState.selectedImages.
     */
    View.OnClickListener onNextClick = new View.OnClickListener() {
        public void onClick(View v) {
            Log.e("", "===Size " + EditState.selectedImages.size());
            int count = EditState.selectedImages.size();
            if (count == 0) {
                Toast.makeText(MultipleImageSelect.this, "Select At Least 2 Images ...",
                        Toast.LENGTH_SHORT).show();
            } else if (count == 1) {
                Toast.makeText(MultipleImageSelect.this, "Select At Least 2 Images ...",
                        Toast.LENGTH_SHORT).show();
            } else {
                Log.e("Imageur", "Image Url" + EditState.selectedImages.get(0));
                Intent i = new Intent(MultipleImageSelect.this, SwapImagesActivity.class);
                startActivity(i);
            }
        }
    };
    /**
     * Created by each ImageLoadTask and dismissed on post-execute, back press, pause, stop and
     * destroy, so a showing dialog is not left attached to a window that is going away.
     */
    ProgressDialog loadingDialog = null;
    /**
     * One cover MediaEntry per bucket; BucketLoadTask.onPreExecute creates it and
     * loadBucketsFromMediaStore fills it.
     */
    ArrayList<MediaEntry> foundImages = null;
    String[] CAMERA_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.INTERNET,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            "android.permission.FOREGROUND_SERVICE",
            "android.permission.SYSTEM_ALERT_WINDOW",
            "android.permission.ACCESS_WIFI_STATE",
            "android.permission.RECEIVE_BOOT_COMPLETED"
    };
    /**
     * State of the bucket being built while loadBucketsFromMediaStore walks the cursor rows.
     */
    String currentBucketId = "";
    BucketInfo currentBucket = null;
    ArrayList<ImageItem> currentBucketItems = null;
    ImageLoader imageLoader;
    int scrollLimit;

    /**
     * BucketLoadTask starts before bucketGrid and imageGrid are looked up below. Its onPostExecute
     * runs on the main thread, which is still busy in onCreate, so those fields are set before the
     * task uses them.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multipleimage);
        moveArea = findViewById(R.id.flMoveArea);
        horizontalList = findViewById(R.id.hsList);
        totalText = findViewById(R.id.textViewTotal);
        // Pixel size of each image in the fly-in animation and in the strip.
        imageSize = (int) getResources().getDimension(R.dimen.imgsize);
        adView = new AdView(this, getString(R.string.banner_ad_unit_id), AdSize.BANNER_HEIGHT_50);
        LinearLayout adContainer = findViewById(R.id.banner_container);
        adContainer.addView(adView);
        adView.loadAd();
        selectedText = findViewById(R.id.textViewselected);
        selectedContainer = findViewById(R.id.llHsList);
        nextButton = findViewById(R.id.ivBtnNext);
        nextButton.setOnClickListener(onNextClick);
        loader = findViewById(R.id.loader1);
        instance = this;
        deleteButton = findViewById(R.id.imageViewDelete);
        initImageLoader();
        deleteButton.setOnClickListener(onDeleteClick);
        backButton = findViewById(R.id.btn_back111);
        // The lists are static and outlive an activity instance, so they are emptied here before
        // BucketLoadTask rebuilds them; otherwise a second launch would append duplicate buckets.
        buckets.clear();
        ScreenUtils.bucketInfos.clear();
        bucketImages.clear();
        displayBuckets.clear();
        defaultBucket = 0;
        new BucketLoadTask().execute();
        if (clearOnStart)
            EditState.selectedImages.clear();
        appInstance = Applicationclass.getInstance();
        ScreenUtils.screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        appFolderPath = Environment.getExternalStorageDirectory().getPath()
                + "/" + getResources().getString(R.string.app_name);
        parentView = findViewById(R.id.rlParentView);
        gridContainer = findViewById(R.id.lnr_gridview);
        bucketGrid = findViewById(R.id.listview);
        imageGrid = findViewById(R.id.gridView);
        toolbar = findViewById(R.id.layoutToolbar);
        lastSelectedCount = 0;
        titleText = findViewById(R.id.toolbar_title);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        setupViews();
    }

    /**
     * Does nothing until ImageLoadTask has created imageAdapter. invalidateViews rebinds the
     * visible cells, so their selection marks follow EditState.selectedImages right away.
     */
    public void refreshAdapters() {
        if (imageAdapter != null) {
            if (imageGrid != null) {
                imageGrid.invalidateViews();
            }
            imageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Back works on two levels: from the image grid it returns to the bucket grid, and only from
     * the bucket grid does it leave the activity.
     */
    public void onBackPressed() {
        if (imageGrid.getVisibility() == View.VISIBLE) {
            bucketGrid.setVisibility(View.VISIBLE);
            imageGrid.setVisibility(View.GONE);
        } else {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            super.onBackPressed();
        }
    }

    /**
     * Builds a temporary ImageView at the tap point and animates it toward the strip with duration
     * 0, so it jumps there at once. The listener inflates the strip item when the animation starts
     * and fills in its thumbnail when it ends. selCound becomes the new selectedCount.
     */
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void animateNewImage(final Uri uri, float startX, float startY, int selCound) {
        Log.e("", "Run" + uri);
        // The start x is shifted left; for example, with startX 400 and dpToPx(100) returning 300,
        // the view starts at x 100.
        final float startX1 = startX - ScreenUtils.dpToPx(100);
        selectedText.setText("Select " + selCound + " image");
        selectedCount = selCound;
        final ImageView view = new ImageView(this);
        view.setLayoutParams(new FrameLayout.LayoutParams(imageSize, imageSize));
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        gridContainer.addView(view);
        view.setLeft((int) startX1);
        view.setTop((int) startY + 10);
        if (!noThumbnails) {
            // the last segment of the content URI is the media id used for the thumbnail lookup
            String value = uri.toString();
            // Precondition: uri must be this exact prefix followed by a numeric id, or
            // Integer.parseInt throws NumberFormatException.
            value = value.replace("content://media/external/images/media/", "");
            Bitmap bt = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), Integer.parseInt(value), MediaStore.Images.Thumbnails.MICRO_KIND, null);
            view.setImageBitmap(bt);
        }
        AnimatorSet animatorSet = new AnimatorSet();
        // This is the strip width once the new item is added. While that width stays under
        // scrollLimit plus dpToPx(100), the view flies to slot slotIndex. With imageSize 150,
        // slotIndex 2 and dpToPx(60) returning 180, the target x is 120, and slotIndex then
        // becomes 3.
        int newStripWidth = selectedContainer.getWidth() + imageSize;
        int targetY = imageGrid.getHeight() + 5;
        if (newStripWidth < scrollLimit + ScreenUtils.dpToPx(100)) {
            ObjectAnimator moveX = ObjectAnimator.ofFloat(view, "translationX", startX1, slotIndex * imageSize - ScreenUtils.dpToPx(60));
            ObjectAnimator moveY = ObjectAnimator.ofFloat(view, "translationY", startY + 10, targetY);
            animatorSet.playTogether(moveX, moveY);
            slotIndex++;
        } else {
            horizontalList.computeScroll();
            int end = scrollLimit - imageSize;
            ObjectAnimator moveX = ObjectAnimator.ofFloat(view, "translationX", startX1, end);
            ObjectAnimator moveY = ObjectAnimator.ofFloat(view, "translationY", startY + 10, targetY);
            animatorSet.playTogether(moveX, moveY);
        }
        // thumbView and removeButton are set in the runnable posted by onAnimationStart and read
        // in the one posted by onAnimationEnd. The start runnable is posted first with no delay
        // and the end one with 100 ms, so they are assigned before they are used.
        animatorSet.addListener(new Animator.AnimatorListener() {
            RoundedImageView thumbView;
            ImageButton removeButton;

            public void onAnimationEnd(Animator arg0) {
                if (!noThumbnails) {
                    String value = uri.toString();
                    value = value.replace("content://media/external/images/media/", "");
                    // MINI_KIND is the larger thumbnail; it is fetched here on the main thread
                    // before the swap is posted.
                    final Bitmap bt = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), Integer.parseInt(value), MediaStore.Images.Thumbnails.MINI_KIND, null);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            thumbView.setImageBitmap(bt);
                            thumbView.setBackgroundColor(Color.TRANSPARENT);
                            removeButton.setVisibility(View.VISIBLE);
                            // The flying view only stood in while the item loaded, so it is
                            // cleared and removed once the strip item shows the real thumbnail.
                            view.setImageBitmap(null);
                            gridContainer.removeView(view);
                        }
                    }, 100);
                }
            }

            @SuppressLint("NewApi")
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            public void onAnimationStart(Animator arg0) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // The item and its remove button get the same tag, and the remove click
                        // matches on that tag among the strip's children.
                        View item = View.inflate(MultipleImageSelect.this, R.layout.selected_images_item, null);
                        thumbView = item.findViewById(R.id.ivThumb);
                        removeButton = item.findViewById(R.id.btnDelete);
                        // The remove button stays hidden until onAnimationEnd shows it together
                        // with the real thumbnail.
                        removeButton.setTag("" + itemTagCounter);
                        item.setTag("" + itemTagCounter);
                        itemTagCounter++;
                        removeButton.setVisibility(View.GONE);
                        removeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(@SuppressLint("NewApi") View v) {
                                // Removal is matched by the URI string, so that entry in
                                // EditState.selectedImages has to be stored as uri.toString().
                                EditState.selectedImages.remove(uri.toString());
                                // The count drops from the shared selectedCount rather than from
                                // this bucket's own count, so it matches the number shown in
                                // selectedText.
                                int newCount = selectedCount - 1;
                                imageAdapter.setSelectedCount(newCount);
                                selectedText.setText("Select " + newCount + " image");
                                selectedCount = newCount;
                                refreshAdapters();
                                int tag = Integer.parseInt(v.getTag() + "");
                                int count = selectedContainer.getChildCount();
                                for (int i = 0; i < count; i++) {
                                    if (tag == Integer.parseInt(selectedContainer.getChildAt(i).getTag() + "")) {
                                        final LinearLayout item = (LinearLayout) selectedContainer.getChildAt(i);
                                        // This relies on the item layout: its first child is a
                                        // FrameLayout whose second child is the close image, which
                                        // is hidden so it cannot be tapped again while the item
                                        // shrinks.
                                        final ImageView closeImage = ((ImageView) ((FrameLayout) item.getChildAt(0)).getChildAt(1));
                                        closeImage.setVisibility(View.GONE);
                                        final Handler handler = new Handler();
                                        // narrows the item step by step, then removes it from the strip
                                        Runnable runnable = new Runnable() {
                                            // The width is reduced before it is applied, so the
                                            // first width set is imageSize minus 60. With
                                            // imageSize 150 the widths go 90, 60, 30, 0 at 100 ms
                                            // steps, and at 0 the item is removed. A width that is
                                            // not a multiple of 30 ends at a negative value and is
                                            // removed at that step.
                                            private int remainingWidth = imageSize - 30;

                                            @Override
                                            public void run() {
                                                if (remainingWidth > 0) {
                                                    remainingWidth = remainingWidth - 30;
                                                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                                            remainingWidth,
                                                            imageSize
                                                    );
                                                    item.setLayoutParams(layoutParams);
                                                    if (remainingWidth <= 0) {
                                                        selectedContainer.removeView(item);
                                                        handler.removeCallbacks(this);
                                                    } else {
                                                        handler.postDelayed(this, 100);
                                                    }
                                                }

                                            }
                                        };
                                        handler.postDelayed(runnable, 100);
                                        break;
                                    }
                                }
                                // count was taken before the shrinking item leaves the strip.
                                // While the whole strip fits under scrollLimit, the next pick aims
                                // at slot count minus 1; for example, 4 items give slot 3.
                                if ((count * imageSize) < scrollLimit) {
                                    slotIndex = count - 1;
                                }
                            }

                        });
                        // The strip scrolls only after the item is added, so the new item is in
                        // view.
                        selectedContainer.addView(item);
                        thumbView.setBackgroundColor(Color.TRANSPARENT);
                        // The strip scrolls toward its newest item.
                        horizontalList.fullScroll(View.FOCUS_RIGHT);
                    }
                }, 0);
            }

            public void onAnimationCancel(Animator arg0) {
            }

            public void onAnimationRepeat(Animator arg0) {
            }
        });
        // A zero duration makes both animators jump to their end values, but the start and end
        // callbacks still run.
        animatorSet.setDuration(0).start();
    }

    /**
     * position indexes displayBuckets. Without read permission the request goes out with code 100,
     * and onRequestPermissionsResult starts ImageLoadTask once it is granted, because
     * displayBuckets is not empty by then.
     */
    public void selectBucket(int position) {
        Log.e("", "Bucket position number" + position);
        // This empties the current list and notifies both adapters, so the grids drop the old
        // bucket's cells before loading starts.
        bucketImages.clear();
        bucketPosition = position;
        bucketAdapter.notifyDataSetChanged();
        imageAdapter.notifyDataSetChanged();
        // ImageLoadTask fills a new list in the background, so the grid's list never changes
        // under it.
        bucketImages = new ArrayList<>();
        totalText.setText(" / " + displayBuckets.get(position).getCount() + " selected");
        gridContainer.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
            requestPermissions(permissions, 100);
        } else {
            new ImageLoadTask().execute();
        }
    }

    /**
     * Request code 100 is used both by selectBucket and by BucketLoadTask. A grant here starts the
     * bucket query while no bucket is loaded, else ImageLoadTask.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 100 is handled; a denial just shows a toast and loads nothing.
        switch (requestCode) {
            case 100: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (displayBuckets.isEmpty()) new BucketLoadTask().execute();
                    else new ImageLoadTask().execute();
                } else {
                    Toast.makeText(this, "Until you grant the permission, we canot display the names", Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    /**
     * Runs on BucketLoadTask's background thread. The query leaves out the bucket named after the
     * app and sorts by bucket name, then by id descending, which keeps each bucket's rows
     * together. Rows whose file is missing are skipped. For example, rows A9, A7, B8 give covers
     * A9 and B8 and bucket infos A with [9, 7] and B with [8]. The first row of B closes A, and
     * the final block closes B.
     */
    private void loadBucketsFromMediaStore() {
        Cursor cursor;
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = new String[]{
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.WIDTH,
                MediaStore.Images.Media.HEIGHT};
        List<String> bucketIds = new ArrayList<String>();
        String[] selectionArgs = {getResources().getString(R.string.app_name)};
        cursor = getContentResolver().query(uri,
                projection,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " != ?",
                selectionArgs,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " ASC," + MediaStore.Images.Media._ID + " DESC");
        if (cursor.getCount() < 0) {
            return;
        }
        if (cursor.moveToFirst()) {
            int bucketNameCols = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            int bucketIdCols = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
            int imageIdCols = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            // The first row's bucket id starts the first BucketInfo, even if that row's file is
            // missing.
            currentBucketId = cursor.getString(bucketIdCols);
            currentBucket = new BucketInfo();
            currentBucketItems = new ArrayList<>();
            currentBucket.bucketId = currentBucketId;
            do {
                MediaEntry mediaEntry = new MediaEntry();
                mediaEntry.bucketName = cursor.getString(bucketNameCols);
                mediaEntry.bucketId = cursor.getString(bucketIdCols);
                int imageId = cursor.getInt(imageIdCols);
                Uri uri1 = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.toString(imageId));
                String filepath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                File f = new File(filepath);
                if (f.exists()) {
                    // A failed parse leaves width at whatever was parsed before it; for example, a
                    // null WIDTH gives width 0 and height 1.
                    int imgWidth = 0, imgHeight;
                    try {
                        imgWidth = Integer.parseInt(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.WIDTH)));
                        imgHeight = Integer.parseInt(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT)));
                    } catch (Exception e) {
                        imgHeight = 1;
                    }

                    // the first image of each bucket stands for the bucket
                    if (!bucketIds.contains(mediaEntry.bucketId)) {
                        bucketIds.add(mediaEntry.bucketId);
                        mediaEntry.uri = uri1;
                        mediaEntry.imageId = imageId;
                        foundImages.add(mediaEntry);
                        // A cover for a new bucket id closes the bucket gathered so far, copying
                        // its items into a fresh list before currentBucketItems is replaced.
                        if (!currentBucketId.equals(mediaEntry.bucketId)) {
                            currentBucket.bucketId = currentBucketId;
                            currentBucket.items = new ArrayList<>();
                            currentBucket.items.addAll(currentBucketItems);
                            // A first bucket whose files are all gone has no cover, so it gets no entry.
                            if (!currentBucketItems.isEmpty()) ScreenUtils.bucketInfos.add(currentBucket);
                            currentBucketId = mediaEntry.bucketId;
                            currentBucket = new BucketInfo();
                            currentBucketItems = new ArrayList<>();
                        }
                    }
                    ImageItem imageItem = new ImageItem();
                    imageItem.uri = uri1;
                    imageItem.imageId = imageId;
                    // -1 marks the item's position as not set.
                    imageItem.position = -1;
                    imageItem.width = imgWidth;
                    imageItem.height = imgHeight;
                    currentBucketItems.add(imageItem);
                }
            } while (cursor.moveToNext());
            // The loop only closes a bucket when the next one starts, so the last bucket is closed
            // here.
            currentBucket.bucketId = currentBucketId;
            currentBucket.items = new ArrayList<>();
            currentBucket.items.addAll(currentBucketItems);
            ScreenUtils.bucketInfos.add(currentBucket);
        }
        cursor.close();
    }

    /**
     * Images are cached in memory and on disk and decoded as RGB_565, which uses 2 bytes per pixel
     * instead of 4. The memory cache is capped at 400 * 1024 = 409,600 bytes. The same imageLoader
     * is handed to both adapters.
     */
    private void initImageLoader() {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).imageDownloader(new BaseImageDownloader(this)).defaultDisplayImageOptions(options)
                .memoryCache(new LruMemoryCache(400 * 1024)).build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
    }

    /**
     * The banner is destroyed here as well as the dialog dismissed.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (adView != null)
            adView.destroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    protected void onResume() {
        super.onResume();
    }

    void setupViews() {
    }

    /**
     * Shows a non-cancelable dialog, rebuilds bucketImages from the bucket at bucketPosition in
     * the background, and sets a new ImageAdapter on imageGrid.
     */
    public class ImageLoadTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new ProgressDialog(MultipleImageSelect.this);
            loadingDialog.setMessage("Loading...");
            loadingDialog.setCancelable(false);
            // show can throw BadTokenException when the window has no valid token; the task then
            // goes on without a visible dialog.
            try {
                loadingDialog.show();
            } catch (WindowManager.BadTokenException e) {
            }
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            // foundImages is only needed to build buckets in onBucketsLoaded, which has already
            // run by the time any ImageLoadTask starts.
            if (foundImages.size() > 0) {
                foundImages.clear();
            }
            int cnt;
            // A missing bucket, such as an empty displayBuckets, returns false, so onPostExecute
            // only dismisses the dialog.
            try {
                cnt = displayBuckets.get(bucketPosition).images.size();
            } catch (Exception e) {
                return false;
            }
            selectedInBucket = 0;
            for (int i = 0; i < cnt; i++) {
                SelectableImage selectableImage = new SelectableImage(displayBuckets.get(bucketPosition).images.get(i).uri);
                // Selection is checked by the URI string, the same form the strip's remove button
                // uses, so counts from both places agree.
                if (EditState.selectedImages.contains(displayBuckets.get(bucketPosition).images.get(i).uri.toString())) {
                    selectedInBucket++;
                }
                bucketImages.add(selectableImage);
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                selectedText.setText("Select " + selectedInBucket + " image");
                selectedCount = selectedInBucket;
                // A new adapter is made on each load, holding this load's bucketImages and the
                // already-selected count.
                imageAdapter = new ImageAdapter(MultipleImageSelect.this, bucketImages, imageLoader);
                imageAdapter.setSelectedCount(selectedInBucket);
                imageGrid.setAdapter(imageAdapter);
            }
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
    }

    /**
     * onPreExecute creates foundImages on the main thread before the background query fills it.
     */
    public class BucketLoadTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            foundImages = new ArrayList<>();
        }

        @Override
        protected String doInBackground(Void... arg0) {
            // Below Android M the permission is granted at install. Otherwise code 100 is
            // requested and nothing loads, so onBucketsLoaded shows "No Media Record Found"; a
            // later grant restarts this task, because displayBuckets is still empty.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                loadBucketsFromMediaStore();
            } else {
                String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
                requestPermissions(permissions, 100);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            onBucketsLoaded(result);
        }

        /**
         * Pairs foundImages[i] with ScreenUtils.bucketInfos[i] by index, so each cover and its
         * item list must come from the same bucket. It builds and orders the buckets, sets the
         * bucket grid adapter, and starts ImageLoadTask for bucketPosition, which is 0 on a new
         * activity, the same as defaultBucket.
         */
        protected void onBucketsLoaded(String result) {
            super.onPostExecute(result);
            if (foundImages.size() > 0) {
                int fsize = foundImages.size();
                for (int itmi = 0; itmi < fsize; itmi++) {
                    Log.e("", "===Data" + foundImages.get(itmi).bucketId);
                    Log.e("", "===Data" + foundImages.get(itmi).bucketName);
                    Log.e("", "===Data" + foundImages.get(itmi).extraInfo);
                    Log.e("", "===Data" + foundImages.get(itmi).imageId);
                    Log.e("", "===Data" + foundImages.get(itmi).uri);
                    // The bucket's count is the number of items whose files existed when they were
                    // scanned.
                    int sizeOfBucketItems = ScreenUtils.bucketInfos.get(itmi).items.size();
                    Bucket bucket1 = new Bucket(foundImages.get(itmi).bucketId, foundImages.get(itmi).bucketName, foundImages.get(itmi).extraInfo, foundImages.get(itmi).imageId, foundImages.get(itmi).uri, sizeOfBucketItems, ScreenUtils.bucketInfos.get(itmi).items);
                    buckets.add(bucket1);
                    Log.e("", "Size of Bucket " + sizeOfBucketItems);
                }
                // displayBuckets ends up in the reverse of Bucket.comparator's order.
                Collections.sort(buckets, Bucket.comparator);
                for (Bucket bucket : buckets) {
                    displayBuckets.add(bucket);
                }
                Collections.reverse(displayBuckets);
                bucketAdapter = new BucketAdapter(MultipleImageSelect.this, displayBuckets, imageLoader);
                bucketGrid.setAdapter(bucketAdapter);
                // The total of the bucket whose images load first. It throws if displayBuckets has
                // no entry at index defaultBucket.
                totalText.setText(" / " + displayBuckets.get(defaultBucket).getCount() + " selected");
                selectedText.setText("Select 0 image");
                selectedCount = 0;
                new ImageLoadTask().execute();
            } else {
                Toast.makeText(MultipleImageSelect.this, "No Media Record Found", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
