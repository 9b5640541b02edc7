package com.lornevex.NatureActivities.NatureEffectActivities;

/**
 * One entry of the content server's GIF list: the file name below ApiConfig.gifBaseUrl.
 */
public class GifItem {
    public String gifName;
}
