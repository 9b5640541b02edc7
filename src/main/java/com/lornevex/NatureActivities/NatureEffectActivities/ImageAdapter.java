/*
 * Shows SelectableImage entries from a list held by reference and marks those whose URI string is
 * already in EditState.selectedImages. A tap appends the URI to that shared list, raises
 * selectedCount and redraws the grid so the mark appears. It then passes the cell's screen
 * position and the new count to MultipleImageSelect.instance.animateNewImage. Tapping an image
 * again appends it again.
 */
package com.lornevex.NatureActivities.NatureEffectActivities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lornevex.naturevideomaker.MultipleImageSelect;
import com.lornevex.naturevideomaker.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * The picker's image grid. Images already in EditState.selectedImages are marked; a tap adds the
 * image and lets MultipleImageSelect fly it from the cell into the strip.
 */
public class ImageAdapter extends BaseAdapter {
    private final Context context;
    private final List<SelectableImage> images;
    private final ImageLoader imageLoader;
    private final DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true)
            .cacheOnDisk(true).considerExifParams(true).build();
    /**
     * Kept apart from selectedImages.size(): it changes only through setSelectedCount and taps, so
     * removals made elsewhere show only after the picker sets it again.
     */
    private int selectedCount;

    public ImageAdapter(Context context, List<SelectableImage> images, ImageLoader imageLoader) {
        this.context = context;
        this.images = images;
        this.imageLoader = imageLoader;
    }

    /**
     * The count shown by the picker; a tap reports it plus one.
     */
    public void setSelectedCount(int count) {
        selectedCount = count;
    }

    public int getCount() {
        return images.size();
    }

    public Object getItem(int position) {
        return images.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View view, ViewGroup parent) {
        if (view == null)
            view = LayoutInflater.from(context).inflate(R.layout.item_image, parent, false);
        final SelectableImage image = images.get(position);
        imageLoader.displayImage(image.uri.toString(), (ImageView) view.findViewById(R.id.item_image), options);
        // contains compares strings, so an image is marked only when its URI is written exactly as
        // it was when added.
        view.findViewById(R.id.item_mark).setVisibility(
                EditState.selectedImages.contains(image.uri.toString()) ? View.VISIBLE : View.GONE);
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditState.selectedImages.add(image.uri.toString());
                selectedCount++;
                notifyDataSetChanged();
                // getLocationOnScreen fills the cell's top-left corner in screen pixels, which
                // becomes the start point of the animation.
                int[] location = new int[2];
                v.getLocationOnScreen(location);
                MultipleImageSelect.instance.animateNewImage(image.uri, location[0], location[1], selectedCount);
            }
        });
        return view;
    }
}
