package com.lornevex.NatureActivities.NatureEffectActivities;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens http, file, content, asset and drawable URIs through Universal Image Loader's
 * downloader; LoaderConfig.Builder gives it the Context that downloader needs.
 */
public class DefaultImageDownloader implements ImageDownloader {
    BaseImageDownloader base;

    public InputStream getStream(String imageUri, Object extra) throws IOException {
        return base.getStream(imageUri, extra);
    }
}
