// Stand-in for com.google.android.gms.ads.admanager.AdManagerAdView of the Google Mobile Ads SDK
// (not served by the registry): a plain, empty ViewGroup.
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.widget.FrameLayout;

public final class AdManagerAdView extends FrameLayout {
    public AdManagerAdView(Context context) {
        super(context);
    }
}
