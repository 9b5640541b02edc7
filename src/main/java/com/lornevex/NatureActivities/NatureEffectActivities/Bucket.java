package com.lornevex.NatureActivities.NatureEffectActivities;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * One gallery folder: its name, cover image, image count and images.
 */
public class Bucket {
    /**
     * Name, Z to A: MultipleImageSelect shows this order reversed, so the grid reads A to Z.
     */
    public static Comparator<Bucket> comparator = new Comparator<Bucket>() {
        public int compare(Bucket a, Bucket b) {
            return b.bucketName.compareToIgnoreCase(a.bucketName);
        }
    };
    public String bucketName;
    public Uri uri;
    public ArrayList<ImageItem> images;
    int count;

    public Bucket(String bucketId, String bucketName, String extraInfo, int imageId, Uri uri,
                  int count, ArrayList<ImageItem> images) {
        this.bucketName = bucketName;
        this.uri = uri;
        this.count = count;
        this.images = images;
    }

    public int getCount() {
        return count;
    }
}
