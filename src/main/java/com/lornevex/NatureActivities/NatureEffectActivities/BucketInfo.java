package com.lornevex.NatureActivities.NatureEffectActivities;

import java.util.ArrayList;

/**
 * The images of one gallery folder.
 */
public class BucketInfo {
    public String bucketId;
    public ArrayList<ImageItem> items;
}
