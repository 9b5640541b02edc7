// Stand-in for the ad service's native ad: no ad ever fills, as NoFillAd says.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

import java.util.List;

public class NativeAd extends NoFillAd<NativeAdListener> {
    private View registeredView;
    // ad texts, set only by a filled ad
    private String advertiserName, bodyText, socialContext, callToAction, sponsored;

    public NativeAd(Context context, String placementId) {
    }

    public void registerViewForInteraction(View adView, MediaView mediaView, AdIconView iconView,
                                           List<View> clickableViews) {
        registeredView = adView;
    }

    public void unregisterView() {
        registeredView = null;
    }

    public String getAdvertiserName() {
        return advertiserName;
    }

    public String getAdBodyText() {
        return bodyText;
    }

    public String getAdSocialContext() {
        return socialContext;
    }

    public boolean hasCallToAction() {
        return callToAction != null;
    }

    public String getAdCallToAction() {
        return callToAction;
    }

    public String getSponsoredTranslation() {
        return sponsored;
    }
}
