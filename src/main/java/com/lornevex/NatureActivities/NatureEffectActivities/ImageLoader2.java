package com.lornevex.NatureActivities.NatureEffectActivities;

import android.widget.ImageView;

/**
 * Universal Image Loader's singleton under the project's name.
 */
public class ImageLoader2 {
    private static final ImageLoader2 instance = new ImageLoader2();
    private final com.nostra13.universalimageloader.core.ImageLoader loader =
            com.nostra13.universalimageloader.core.ImageLoader.getInstance();

    public static ImageLoader2 getInstance() {
        return instance;
    }

    /**
     * Only the first configuration takes effect; later calls keep it.
     */
    public void init(LoaderConfig config) {
        loader.init(config.configuration);
    }

    public void displayImage(String uri, ImageView view, DisplayOptions options) {
        loader.displayImage(uri, view, options.options);
    }
}
