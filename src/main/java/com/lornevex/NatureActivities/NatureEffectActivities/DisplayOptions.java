package com.lornevex.NatureActivities.NatureEffectActivities;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;

/**
 * Universal Image Loader's display options, plus the memory cache LoaderConfig installs when
 * these are the default options.
 */
public class DisplayOptions {
    final DisplayImageOptions options;
    final MemoryCache memoryCache;

    DisplayOptions(DisplayImageOptions options, MemoryCache memoryCache) {
        this.options = options;
        this.memoryCache = memoryCache;
    }

    public static class Builder {
        private final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        private MemoryCache memoryCache;

        public Builder cacheInMemory(boolean cache) {
            builder.cacheInMemory(cache);
            return this;
        }

        public Builder cacheOnDisk(boolean cache) {
            builder.cacheOnDisk(cache);
            return this;
        }

        public Builder bitmapConfig(Bitmap.Config config) {
            builder.bitmapConfig(config);
            return this;
        }

        public Builder memoryCache(MemoryCache cache) {
            memoryCache = cache;
            return this;
        }

        public Builder considerExifParams(boolean consider) {
            builder.considerExifParams(consider);
            return this;
        }

        public Builder displayer(BitmapDisplayer displayer) {
            builder.displayer(displayer);
            return this;
        }

        public Builder imageScaleType(ImageScaleType type) {
            builder.imageScaleType(type);
            return this;
        }

        /**
         * The drawable shown while the image loads.
         */
        public Builder placeholderImage(int resId) {
            builder.showImageOnLoading(resId);
            return this;
        }

        public DisplayOptions build() {
            return new DisplayOptions(builder.build(), memoryCache);
        }
    }
}
