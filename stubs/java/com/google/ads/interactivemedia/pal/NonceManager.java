// Stand-in for com.google.ads.interactivemedia.pal.NonceManager of Google's PAL SDK (not served by
// the registry). The stand-in NonceLoader never creates one; its signals do nothing.
package com.google.ads.interactivemedia.pal;

import android.view.MotionEvent;

public final class NonceManager {
    private NonceManager() {
    }

    public String getNonce() {
        return "";
    }

    public void sendAdClick() {
    }

    public void sendAdTouch(MotionEvent event) {
    }

    public void sendPlaybackStart() {
    }
}
