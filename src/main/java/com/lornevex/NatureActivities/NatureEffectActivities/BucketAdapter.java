/*
 * Feeds the picker's folder grid from a list of Bucket objects, held by reference, and loads each
 * cover through the given ImageLoader with memory and disk caching. A click on a cell gives
 * MultipleImageSelect.instance the folder index, then hides the static bucket grid and shows the
 * static image grid. So that activity must have set its instance and both grids before any cell is
 * tapped.
 */
package com.lornevex.NatureActivities.NatureEffectActivities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornevex.naturevideomaker.MultipleImageSelect;
import com.lornevex.naturevideomaker.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * The picker's folder grid: cover, name and image count. A tap opens that folder's images.
 */
public class BucketAdapter extends BaseAdapter {
    private final Context context;
    private final List<Bucket> buckets;
    private final ImageLoader imageLoader;
    /**
     * considerExifParams makes the loader apply the photo's EXIF orientation, so covers of rotated
     * photos appear upright.
     */
    private final DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true)
            .cacheOnDisk(true).considerExifParams(true).build();

    public BucketAdapter(Context context, List<Bucket> buckets, ImageLoader imageLoader) {
        this.context = context;
        this.buckets = buckets;
        this.imageLoader = imageLoader;
    }

    public int getCount() {
        return buckets.size();
    }

    public Object getItem(int position) {
        return buckets.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View view, ViewGroup parent) {
        if (view == null)
            view = LayoutInflater.from(context).inflate(R.layout.item_bucket, parent, false);
        Bucket bucket = buckets.get(position);
        imageLoader.displayImage(bucket.uri.toString(), (ImageView) view.findViewById(R.id.item_cover), options);
        ((TextView) view.findViewById(R.id.item_name)).setText(bucket.bucketName);
        ((TextView) view.findViewById(R.id.item_count)).setText(String.valueOf(bucket.getCount()));
        // The listener is set again on every bind because cells are reused, and the final position
        // captured here must be the one this recycled cell now shows.
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MultipleImageSelect.instance.selectBucket(position);
                MultipleImageSelect.bucketGrid.setVisibility(View.GONE);
                MultipleImageSelect.imageGrid.setVisibility(View.VISIBLE);
            }
        });
        return view;
    }
}
