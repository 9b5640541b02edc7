package com.lornevex.NatureActivities.NatureEffectActivities;

import android.net.Uri;

/**
 * One gallery image with its size.
 */
public class ImageItem {
    public Uri uri;
    public int imageId;
    public int position;
    public int width;
    public int height;
}
