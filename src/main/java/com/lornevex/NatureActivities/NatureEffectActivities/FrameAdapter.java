package com.lornevex.NatureActivities.NatureEffectActivities;

import android.content.Context;

import com.lornevex.naturevideomaker.R;

/**
 * Strip of the frames in assets frames/; a tap applies that frame in VideoEffect.
 */
public class FrameAdapter extends StickerAdapter {
    public FrameAdapter(Context context, String[] names) {
        super(context, names, "frames/", R.layout.item_frame);
    }

    protected void onPick(int position) {
        ((VideoEffect) context).applyFrame(position);
    }
}
