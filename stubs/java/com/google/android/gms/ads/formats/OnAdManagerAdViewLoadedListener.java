// Stand-in for com.google.android.gms.ads.formats.OnAdManagerAdViewLoadedListener of the Google
// Mobile Ads SDK (not served by the registry). The stand-in loader never calls it.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.admanager.AdManagerAdView;

public interface OnAdManagerAdViewLoadedListener {
    void onAdManagerAdViewLoaded(AdManagerAdView adView);
}
