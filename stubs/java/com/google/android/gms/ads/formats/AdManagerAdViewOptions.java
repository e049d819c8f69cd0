// Stand-in for com.google.android.gms.ads.formats.AdManagerAdViewOptions of the Google Mobile Ads
// SDK (not served by the registry).
package com.google.android.gms.ads.formats;

public final class AdManagerAdViewOptions {
    private AdManagerAdViewOptions() {
    }

    public static final class Builder {
        public AdManagerAdViewOptions build() {
            return new AdManagerAdViewOptions();
        }
    }
}
