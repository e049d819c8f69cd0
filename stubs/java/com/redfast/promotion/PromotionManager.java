// Stand-in for com.redfast.promotion.PromotionManager of the RedFast SDK (not served by the
// registry): promotions are never enabled, so initPromotion answers NOT_ENABLED on the main looper
// and tracked events trigger no prompt.
package com.redfast.promotion;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class PromotionManager {
    private PromotionManager() {
    }

    public interface Callback {
        void onResult(PromotionResult result);
    }

    public static void initPromotion(Context context, String appId, String userId, Callback callback) {
        new Handler(Looper.getMainLooper()).post(() ->
                callback.onResult(new PromotionResult(PromotionResultCode.NOT_ENABLED)));
    }

    public static void customTrack(String key) {
        Log.d("RedFast", "tracked " + key + ": no prompt");
    }
}
