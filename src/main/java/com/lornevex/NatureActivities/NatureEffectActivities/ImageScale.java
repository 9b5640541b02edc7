package com.lornevex.NatureActivities.NatureEffectActivities;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * Universal Image Loader's scale types under the project's name.
 */
public class ImageScale {
    public static final ImageScaleType EXACTLY_STRETCHED = ImageScaleType.EXACTLY_STRETCHED;
}
