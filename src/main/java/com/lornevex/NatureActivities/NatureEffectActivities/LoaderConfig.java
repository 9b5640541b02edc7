package com.lornevex.NatureActivities.NatureEffectActivities;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

/**
 * Universal Image Loader's configuration under the project's name.
 */
public class LoaderConfig {
    final ImageLoaderConfiguration configuration;

    LoaderConfig(ImageLoaderConfiguration configuration) {
        this.configuration = configuration;
    }

    public static class Builder {
        private final Context context;
        private final ImageLoaderConfiguration.Builder builder;

        public Builder(Context context) {
            this.context = context;
            builder = new ImageLoaderConfiguration.Builder(context);
        }

        public Builder imageDownloader(DefaultImageDownloader downloader) {
            downloader.base = new BaseImageDownloader(context);
            builder.imageDownloader(downloader);
            return this;
        }

        public Builder defaultDisplayOptions(DisplayOptions options) {
            builder.defaultDisplayImageOptions(options.options);
            if (options.memoryCache != null)
                builder.memoryCache(options.memoryCache);
            return this;
        }

        public LoaderConfig build() {
            return new LoaderConfig(builder.build());
        }
    }
}
