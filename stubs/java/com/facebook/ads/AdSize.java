// Stand-in for the ad service's banner sizes.
package com.facebook.ads;

public class AdSize {
    public static final AdSize BANNER_HEIGHT_50 = new AdSize(50);

    // banner height in dp
    final int height;

    private AdSize(int height) {
        this.height = height;
    }
}
