/*
 * Adapts an array of asset file names to RecyclerView cells, decoding each image from the assets
 * folder every time a cell is bound. The public constructor fixes the folder to sticker/ and the
 * item layout; the protected one lets a subclass choose both and override onPick. A tap passes the
 * bound position to onPick, which hands it to the hosting editor's loadSticker.
 */
package com.lornevex.NatureActivities.NatureEffectActivities;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.lornevex.naturevideomaker.EditImageActivity;
import com.lornevex.naturevideomaker.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * Strip of the images in an assets folder (sticker/ here). A tap hands the position to
 * loadSticker of the editor that made the strip.
 */
public class StickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected final Context context;
    private final String[] names;
    private final String folder;
    private final int layout;

    public StickerAdapter(Context context, String[] names) {
        this(context, names, "sticker/", R.layout.item_sticker);
    }

    protected StickerAdapter(Context context, String[] names, String folder, int layout) {
        this.context = context;
        this.names = names;
        this.folder = folder;
        this.layout = layout;
    }

    /**
     * The context must be an EditImageActivity or a VideoEffect; any other context fails the cast
     * in the else branch.
     */
    protected void onPick(int position) {
        if (context instanceof EditImageActivity)
            ((EditImageActivity) context).loadSticker(position);
        else
            ((VideoEffect) context).loadSticker(position);
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(layout, parent, false);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ImageView view = (ImageView) holder.itemView;
        // The asset path is the folder followed by the name, so folder must end with a slash; a
        // missing or unreadable asset leaves the cell blank instead of throwing.
        try (InputStream in = context.getAssets().open(folder + names[position])) {
            view.setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            view.setImageBitmap(null);
        }
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onPick(position);
            }
        });
    }

    public int getItemCount() {
        return names.length;
    }
}
