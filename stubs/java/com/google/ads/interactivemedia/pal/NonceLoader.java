// Stand-in for com.google.ads.interactivemedia.pal.NonceLoader of Google's PAL SDK (not served by
// the registry). No nonce is ever made: loadNonceManager returns a failed play-services Task, so
// the caller takes its failure path (playback without a nonce).
package com.google.ads.interactivemedia.pal;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class NonceLoader {
    public NonceLoader(Context context, ConsentSettings consentSettings) {
    }

    public Task<NonceManager> loadNonceManager(NonceRequest request) {
        Log.d("NonceLoader", "no nonce for " + request);
        return Tasks.forException(new IllegalStateException("PAL is not available"));
    }
}
