package com.lornevex.NatureActivities.NatureEffectActivities;

import android.content.res.Resources;

import java.util.ArrayList;

/**
 * Screen sizes and shared values of the picker and the made-video screen.
 */
public class ScreenUtils {
    public static int screenWidth;
    public static ArrayList<BucketInfo> bucketInfos = new ArrayList<>();
    public static boolean showRateDialog = true;

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * The width, in px, the popups were designed for; callers scale it by widthPixels / 1080.
     */
    public static int getBaseWidth() {
        return 1080;
    }
}
