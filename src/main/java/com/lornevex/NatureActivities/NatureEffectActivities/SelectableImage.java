package com.lornevex.NatureActivities.NatureEffectActivities;

import android.net.Uri;

/**
 * One cell of the picker's image grid.
 */
public class SelectableImage {
    public Uri uri;

    public SelectableImage(Uri uri) {
        this.uri = uri;
    }
}
