// Stand-in for the ad service's full-screen ad: no ad ever fills, so loadAd reports an error.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    private InterstitialAdListener listener;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(InterstitialAd.this, new AdError());
                }
            }
        });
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
