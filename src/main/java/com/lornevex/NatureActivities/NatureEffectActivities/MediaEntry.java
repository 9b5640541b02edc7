package com.lornevex.NatureActivities.NatureEffectActivities;

import android.net.Uri;

/**
 * The first image found of a gallery folder, standing for that folder.
 */
public class MediaEntry {
    public String bucketName;
    public String bucketId;
    public Uri uri;
    public int imageId;
    public String extraInfo;
}
