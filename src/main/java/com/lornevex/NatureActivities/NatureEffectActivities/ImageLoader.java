package com.lornevex.NatureActivities.NatureEffectActivities;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

/**
 * Glide under the project's name: the editors chain load/thumbnail/diskCacheStrategy/into on it.
 */
public class ImageLoader {
    public static RequestManager with(Context context) {
        return Glide.with(context);
    }
}
