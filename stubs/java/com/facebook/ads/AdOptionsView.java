// Stand-in for the ad service's ad choices icon.
package com.facebook.ads;

import android.content.Context;
import android.widget.ImageView;

public class AdOptionsView extends ImageView {
    public AdOptionsView(Context context, NativeAd ad, NativeAdLayout layout) {
        super(context);
        setImageResource(android.R.drawable.ic_dialog_info);
        setContentDescription("Ad choices");
    }
}
