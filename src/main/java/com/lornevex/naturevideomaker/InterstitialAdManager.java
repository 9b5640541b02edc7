/*
 * Loads a fresh interstitial on each showAd call and turns every outcome into the same callback: a
 * load error, a failed show or the user dismissing the ad all call onAdClosed. The other listener
 * methods do nothing.
 */
package com.lornevex.naturevideomaker;

import android.app.Activity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

/**
 * Shows a full-screen ad and then runs the caller's next step: when the ad is closed, or at once
 * when no ad can be shown.
 */
public class InterstitialAdManager {

    public interface AdCallback {
        void onAdClosed();
    }

    private static final String PLACEMENT_ID = "interstitial_ad_unit_id";
    private static InterstitialAdManager instance;

    public static InterstitialAdManager getInstance() {
        if (instance == null) {
            instance = new InterstitialAdManager();
        }
        return instance;
    }

    public void showAd(Activity activity, final AdCallback callback) {
        final InterstitialAd ad = new InterstitialAd(activity, PLACEMENT_ID);
        ad.setAdListener(new InterstitialAdListener() {
            @Override
            public void onError(Ad a, AdError adError) {
                callback.onAdClosed();
            }

            @Override
            public void onAdLoaded(Ad a) {
                // show returning false means the loaded ad could not be displayed; the caller
                // still moves on.
                if (!ad.show()) {
                    callback.onAdClosed();
                }
            }

            @Override
            public void onInterstitialDisplayed(Ad a) {
            }

            @Override
            public void onInterstitialDismissed(Ad a) {
                callback.onAdClosed();
            }

            @Override
            public void onAdClicked(Ad a) {
            }

            @Override
            public void onLoggingImpression(Ad a) {
            }
        });
        // showAd returns at once; the caller's step runs later from one of the listener methods.
        ad.loadAd();
    }
}
