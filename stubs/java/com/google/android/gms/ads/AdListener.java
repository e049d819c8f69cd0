// Stand-in for com.google.android.gms.ads.AdListener of the Google Mobile Ads SDK (not served by
// the registry). Loads in these stand-ins never fill, so only onAdFailedToLoad is ever called.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
