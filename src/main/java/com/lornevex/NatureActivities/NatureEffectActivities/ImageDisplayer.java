package com.lornevex.NatureActivities.NatureEffectActivities;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

/**
 * Shows a loaded image with a short fade in.
 */
public class ImageDisplayer extends FadeInBitmapDisplayer {
    public ImageDisplayer() {
        super(300);
    }
}
