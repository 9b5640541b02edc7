// Stand-in for the ad service's full-screen ad: no ad ever fills, as NoFillAd says.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd extends NoFillAd<InterstitialAdListener> {

    public InterstitialAd(Context context, String placementId) {
    }

    // never true: nothing fills
    public boolean isAdLoaded() {
        return false;
    }

    // shows a loaded ad; returns whether one was shown
    public boolean show() {
        return isAdLoaded();
    }

    public void destroy() {
        listener = null;
    }
}
