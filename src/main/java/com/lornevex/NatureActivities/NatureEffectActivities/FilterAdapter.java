/*
 * Binds one cell per preview bitmap, so previews sets the item count, and names, when not null,
 * must be at least as long. A tap calls applyFilter on the context cast to EditImageActivity, so
 * the adapter only works when it is created with that activity as its context.
 */
package com.lornevex.NatureActivities.NatureEffectActivities;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lornevex.naturevideomaker.EditImageActivity;
import com.lornevex.naturevideomaker.R;

/**
 * Strip of filter previews, with their names when given; a tap applies that filter in
 * EditImageActivity.
 */
public class FilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final String[] names;
    private final Bitmap[] previews;

    public FilterAdapter(Context context, String[] names, Bitmap[] previews) {
        this.context = context;
        this.names = names;
        this.previews = previews;
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_filter, parent, false);
        // The empty anonymous subclass is needed because RecyclerView.ViewHolder is abstract; the
        // child views are looked up by id on each bind.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ((ImageView) holder.itemView.findViewById(R.id.item_preview)).setImageBitmap(previews[position]);
        if (names != null) {
            TextView label = holder.itemView.findViewById(R.id.item_label);
            label.setText(names[position]);
            // The label is only ever made visible here and never hidden, so with names null the
            // layout's default visibility decides.
            label.setVisibility(View.VISIBLE);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((EditImageActivity) context).applyFilter(position);
            }
        });
    }

    public int getItemCount() {
        return previews.length;
    }
}
