/*
 * Shows the images picked for the video in a two-column grid where the user can reorder, remove
 * and edit them. Every action reads and writes the shared list EditState.selectedImages, so other
 * screens see the same order and contents. A long press starts drag mode, and each drag move
 * shifts the list in place. The edit button opens EditImageActivity with request code 100, and the
 * result swaps the edited slot for the saved file's URI. The done button waits for the
 * interstitial step, then opens MultipleImageEditor. Static fields expose the live instance, its
 * visibility and the scale mode to other classes.
 */
package com.lornevex.naturevideomaker;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.makeramen.roundedimageview.RoundedImageView;
import com.lornevex.NatureActivities.DynamicGridView.BaseDynamicGridAdapter;
import com.lornevex.NatureActivities.DynamicGridView.DynamicGridView;
import com.lornevex.NatureActivities.NatureEffectActivities.EditState;
import com.lornevex.NatureActivities.NatureEffectActivities.MultipleImageEditor;
import com.lornevex.NatureActivities.NatureEffectActivities.UriPathResolver;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SwapImagesActivity extends Activity {

    /**
     * Reset to -1 on every create, and set to the index being edited in editImageAt.
     */
    public static int selectedPosition = -1;
    /**
     * True from onCreate/onStart until onStop; it is static so other classes can check whether
     * this screen is on view.
     */
    public static boolean isVisible = false;
    /**
     * Points at the most recently created instance; it is never cleared in the code shown.
     */
    public static SwapImagesActivity instance = null;
    /**
     * 0 selects CENTER_CROP and 1 selects FIT_XY when adapters are rebuilt; any other value makes
     * refreshGridAdapter and onResume leave the current adapter in place.
     */
    public static int scaleMode = 0;

    ImageView backButton, doneButton;
    DynamicGridView gridView;
    ImageLoader imageLoader;
    ImageGridAdapter adapter;
    LinearLayout loadingLayout;
    InterstitialAd interstitialAd;

    private final String tag = MainActivity.class.getSimpleName();
    /**
     * External storage root plus the app name, set in onCreate; editImageAt creates its edittmp
     * folder under it.
     */
    private static String storagePath;
    private AdView adView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selected_images);

        adView = new AdView(this, getString(R.string.banner_ad_unit_id), AdSize.BANNER_HEIGHT_50);

        // Find the Ad Container
        LinearLayout adContainer = findViewById(R.id.banner_container);

        // Add the ad view to your activity layout
        adContainer.addView(adView);

        // Request an ad
        adView.loadAd();

        backButton = findViewById(R.id.s_back);
        loadingLayout = findViewById(R.id.pd1);
        gridView = findViewById(R.id.gv_images);
        doneButton = findViewById(R.id.s_done);

        // Must run before any adapter is bound, because ImageGridAdapter takes the same
        // ImageLoader singleton to display its cells.
        initImageLoader();
        selectedPosition = -1;
        instance = this;
        isVisible = true;

        storagePath = Environment.getExternalStorageDirectory().getPath() + "/" + this.getResources().getString(R.string.app_name);
        // adapter is still null at this point; onResume, which always follows onCreate, installs
        // the first real adapter.
        gridView.setAdapter(adapter);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                InterstitialAdManager mInterstitialAdManager = InterstitialAdManager.getInstance();
                // The grid rebuild and the navigation happen only in onAdClosed, once the
                // interstitial step has finished.
                mInterstitialAdManager.showAd(SwapImagesActivity.this,
                        new InterstitialAdManager.AdCallback() {
                            @Override
                            public void onAdClosed() {
                                // This rebuild always uses CENTER_CROP, whatever scaleMode holds.
                                adapter = new ImageGridAdapter(SwapImagesActivity.this, EditState.selectedImages, 2);
                                adapter.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                gridView.setAdapter(adapter);

                                // Finishes the picker screen through its static instance, if one
                                // is set, before the editor opens.
                                if (MultipleImageSelect.instance != null) {
                                    MultipleImageSelect.instance.finish();
                                }
                                Intent mIntent = new Intent(SwapImagesActivity.this, MultipleImageEditor.class);
                                startActivity(mIntent);
                            }
                        });
            }
        });

        gridView.setOnDragListener(new DynamicGridView.OnDragListener() {
            @Override
            public void onDragStarted(int i) {

            }

            @Override
            public void onDragPositionsChanged(int originalPosition, int currentPosition) {
                // A drop back on the starting cell changes nothing.
                if (originalPosition == currentPosition) {
                    return;
                }
                // Shift the items in between by one and drop the dragged item at its new position
                if (originalPosition > currentPosition) {
                    // The dragged item is copied out first because the shifting loop overwrites
                    // its slot.
                    dragSnapshotUp = new ArrayList<>();
                    dragSnapshotUp.add(EditState.selectedImages.get(originalPosition));
                    for (int i = originalPosition; i > currentPosition; i--) {
                        EditState.selectedImages.set(i, EditState.selectedImages.get(i - 1));
                    }
                    EditState.selectedImages.set(currentPosition, dragSnapshotUp.get(0));
                } else {
                    // Moving down, for example from 0 to 2 in [A,B,C,D]: A is saved, B moves to 0,
                    // C moves to 1, and A lands at 2, giving [B,C,A,D].
                    dragSnapshotDown = new ArrayList<>();
                    dragSnapshotDown.add(EditState.selectedImages.get(originalPosition));
                    for (int i = originalPosition; i < currentPosition; i++) {
                        EditState.selectedImages.set(i, EditState.selectedImages.get(i + 1));
                    }
                    EditState.selectedImages.set(currentPosition, dragSnapshotDown.get(0));
                }
                // The grid is redrawn from the reordered shared list, and edit mode ends after
                // each applied move.
                adapter.notifyDataSetChanged();
                gridView.stopEditMode();
            }
        });

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Starts drag mode on the pressed cell; returning true consumes the long press so
                // no click follows.
                gridView.startEditMode(i);
                return true;
            }
        });
    }

    /**
     * Each list holds only the single item being moved during one drag step.
     */
    ArrayList<String> dragSnapshotUp, dragSnapshotDown;

    @Override
    protected void onStart() {
        super.onStart();
        isVisible = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isVisible = false;
    }

    /**
     * Rebuilds the adapter from the shared list with the scale type chosen by scaleMode; the
     * remove button in each cell calls this.
     */
    public void refreshGridAdapter() {
        if (scaleMode == 0) {
            adapter = new ImageGridAdapter(SwapImagesActivity.this, EditState.selectedImages, 2);
            adapter.setScaleType(ImageView.ScaleType.CENTER_CROP);
            gridView.setAdapter(adapter);
        } else if (scaleMode == 1) {
            adapter = new ImageGridAdapter(SwapImagesActivity.this, EditState.selectedImages, 2);
            adapter.setScaleType(ImageView.ScaleType.FIT_XY);
            gridView.setAdapter(adapter);
        }
    }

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

    /**
     * Sets editMode to 1, prepares the edit state, makes sure the edittmp folder exists and
     * records the index before launching. onActivityResult relies on EditState.editIndex to know
     * which slot to replace.
     */
    public void editImageAt(int position) {
        EditState.editMode = 1;
        Applicationclass.prepareImageEdit();
        Intent editIntent = new Intent(SwapImagesActivity.this, EditImageActivity.class);
        File storageDir = new File(storagePath, "/edittmp");
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        EditState.editIndex = position;
        selectedPosition = position;
        // Request code 100 is the only code onActivityResult handles.
        startActivityForResult(editIntent, 100);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result code is not checked, so this also runs when the editor is closed without
        // saving.
        switch (requestCode) {
            case 100:
                Log.e("", "====Call");
                for (int i = 0; i < EditState.selectedImages.size(); i++) {
                    Log.e("", "==Above==" + EditState.selectedImages.get(i));
                }

                // The shared list is updated one second later on this thread's handler, not right
                // away.
                new android.os.Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // With no saved file, the grid is still reloaded but no slot changes.
                        if (EditImageActivity.savedFile != null) {
                            try {
                                EditState.selectedImages.set(EditState.editIndex, getImageUri(
                                        SwapImagesActivity.this, EditImageActivity.savedFile).toString());
                                scanMediaFile(EditImageActivity.savedFile.getPath());
                                for (int i = 0; i < EditState.selectedImages.size(); i++) {
                                    Log.e("", "==Below==" + EditState.selectedImages.get(i));
                                }
                            } catch (Exception e) {
                                EditState.selectedImages.set(EditState.editIndex, Uri.fromFile(EditImageActivity.savedFile).toString());
                                scanMediaFile(EditImageActivity.savedFile.getPath());

                                for (int i = 0; i < EditState.selectedImages.size(); i++) {
                                    Log.e("", "==Below==" + EditState.selectedImages.get(i));
                                }
                            }
                        }
                        reloadAdapter();
                        return;
                    }
                }, 1000);
                break;
        }
    }

    /**
     * Rebuilds the adapter every time the screen returns, so changes other screens made to the
     * shared list appear.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (scaleMode == 0) {
            adapter = new ImageGridAdapter(SwapImagesActivity.this, EditState.selectedImages, 2);
            adapter.setScaleType(ImageView.ScaleType.CENTER_CROP);
            gridView.setAdapter(adapter);
        } else if (scaleMode == 1) {
            adapter = new ImageGridAdapter(SwapImagesActivity.this, EditState.selectedImages, 2);
            adapter.setScaleType(ImageView.ScaleType.FIT_XY);
            gridView.setAdapter(adapter);
        }
    }

    // Returns the media store URI of the file, inserting an entry when none exists yet
    public static Uri getImageUri(Context inContext, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        // Looks up the row whose DATA column equals the file's absolute path.
        Cursor cursor = inContext.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            return Uri.withAppendedPath(baseUri, "" + id);
        } else {
            if (cursor != null) cursor.close();
            // With no row, a new one is inserted holding only the path; a missing file returns
            // null, and the caller's fallback handles that.
            if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                return inContext.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    /**
     * Rebuilds without calling setScaleType, so cells use the adapter's CENTER_CROP default
     * whatever scaleMode holds.
     */
    public void reloadAdapter() {
        Log.e("", "===Size of Array " + EditState.selectedImages.size());
        Log.e("", "Original i value " + scaleMode);
        adapter = new ImageGridAdapter(SwapImagesActivity.this, EditState.selectedImages, 2);
        gridView.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves drag mode, and leaves the screen only when no drag is active.
        if (gridView.isEditMode()) {
            gridView.stopEditMode();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Asks the system media scanner to index the file; the completion callback only logs.
     */
    private void scanMediaFile(String path) {

        MediaScannerConnection.scanFile(this,
                new String[]{path}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("TAG", "Finished scanning " + path);
                    }
                });

    }

    /**
     * Configures the shared ImageLoader singleton with memory and disk caching. This runs on
     * every create.
     */
    private void initImageLoader() {

        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true).displayer(new FadeInBitmapDisplayer(300)).build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .imageDownloader(new BaseImageDownloader(getApplicationContext())).defaultDisplayImageOptions(defaultOptions).build();

        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
    }

    /**
     * Binds the shared list's URI strings to two-column cells. Each cell resolves its URI to a
     * file path, loads it through ImageLoader, and wires its own remove and edit buttons to the
     * position it was bound with.
     */
    public class ImageGridAdapter extends BaseDynamicGridAdapter {
        /**
         * Applied to each cell's image in bind, so it takes precedence over the scale type set in
         * getView.
         */
        ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
        Bitmap placeholder = null;
        private String storageDir = null;
        public ImageLoader imageLoader = ImageLoader.getInstance();
        /**
         * RGB_565 uses two bytes per pixel instead of four for ARGB_8888, which halves bitmap
         * memory; the trans drawable is shown while loading.
         */
        private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).showImageOnLoading(R.drawable.trans).build();
        Context context;

        public ImageGridAdapter(Context context, List<?> objects, int columnCount) {
            super(context, objects, columnCount);
            this.context = context;
            storageDir = Environment.getExternalStorageDirectory().getPath()
                    + "/" + this.context.getString(R.string.app_name);

        }

        public void setScaleType(ImageView.ScaleType scaleType) {
            this.scaleType = scaleType;
        }

        /**
         * Views are inflated and sized only once and reused through the holder stored as the tag;
         * binding runs on every call.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.rearrange_item, null);
                holder = new ItemViewHolder(convertView);

                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                // On a 1080-pixel-wide screen the image gets 540 wide by (1080-10)/2 = 535 high.
                RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(dm.widthPixels / 2, ((dm.widthPixels - 10) / 2));
                rl.addRule(RelativeLayout.CENTER_VERTICAL);
                rl.setMargins(4, 4, 4, 0);

                // bind later sets the adapter's scaleType on the same image, so this choice only
                // shows until then.
                if (scaleMode == 0) {
                    holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                } else if (scaleMode == 1) {
                    holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
                }

                holder.image.setLayoutParams(rl);

                // The thumbnail and the container are square at half the screen width, 540 by 540
                // on a 1080-pixel screen.
                rl = new RelativeLayout.LayoutParams(dm.widthPixels / 2, (dm.widthPixels / 2));
                rl.addRule(RelativeLayout.CENTER_VERTICAL);
                holder.thumbnail.setLayoutParams(rl);

                rl = new RelativeLayout.LayoutParams(dm.widthPixels / 2, (dm.widthPixels / 2));
                rl.addRule(RelativeLayout.CENTER_VERTICAL);
                rl.setMargins(2, 2, 2, 2);
                holder.container.setLayoutParams(rl);

                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }
            // Items are stored as URI strings, so toString gives back the string that bind
            // resolves.
            holder.bind(getItem(position).toString(), position);
            return convertView;
        }

        /**
         * Reads the DATA column for a content URI. A null cursor makes this throw
         * NullPointerException, and a missing row CursorIndexOutOfBoundsException, which bind
         * catches to fall back.
         */
        public String getRealPathFromUri(Context context, Uri contentUri) {
            Cursor cursor = null;
            try {
                String[] proj = {MediaStore.Images.Media.DATA};
                cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                return cursor.getString(column_index);
            } finally {
                // The finally block closes the cursor on both the return path and the throwing
                // path.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        private class ItemViewHolder {
            private RoundedImageView image;
            ImageView closeButton, editButton, thumbnail;
            RelativeLayout container;

            private ItemViewHolder(View view) {
                image = view.findViewById(R.id.img);
                editButton = view.findViewById(R.id.btn_edit);
                closeButton = view.findViewById(R.id.btn_close);
                thumbnail = view.findViewById(R.id.thum);
                container = view.findViewById(R.id.rll);
            }

            /**
             * Resolves the URI to a file path, starts loading the image and rebinds both buttons
             * for this position.
             */
            void bind(final String path, final int position) {

                Uri filePathUri;

                image.setScaleType(scaleType);

                try {
                    // First tries the media store's DATA column for a content URI.
                    filePathUri = Uri.parse("file://" + getRealPathFromUri(context, Uri.parse(path)));
                } catch (NullPointerException | CursorIndexOutOfBoundsException e) {
                    String absolutePath = null;

                    // When that lookup fails, the path is resolved with the helper that matches
                    // the running API level: below 11, 11 to 18, or 19 and above.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) absolutePath = UriPathResolver.getPathBelowApi11(SwapImagesActivity.this, Uri.parse(path));
                    else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) absolutePath = UriPathResolver.getPathApi11To18(SwapImagesActivity.this, Uri.parse(path));
                    else absolutePath = UriPathResolver.getPathApi19(SwapImagesActivity.this, Uri.parse(path));

                    filePathUri = Uri.parse("file://" + absolutePath);
                }

                // ImageLoader loads the image asynchronously and caches it in memory and on disk
                // per displayOptions.
                imageLoader.displayImage(filePathUri.toString(), image, displayOptions);

                // Removes the entry at the bound position from the shared list, so every screen
                // sees the removal. refreshGridAdapter then installs a fresh adapter, and the
                // notify reaches this older instance.
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.e("", "Remove");
                        EditState.selectedImages.remove(position);
                        refreshGridAdapter();
                        notifyDataSetChanged();
                    }
                });
                // The context is cast to SwapImagesActivity; the adapters in the code shown are
                // created only with this activity.
                editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((SwapImagesActivity) context).editImageAt(position);
                    }
                });
            }
        }
    }
}
