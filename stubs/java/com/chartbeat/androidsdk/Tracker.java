// Stand-in for com.chartbeat.androidsdk.Tracker of the Chartbeat SDK (not served by the registry):
// it only logs what it is told.
package com.chartbeat.androidsdk;

import android.content.Context;
import android.util.Log;

public final class Tracker {
    private static final String TAG = "Chartbeat";

    private Tracker() {
    }

    public static void setupTracker(String accountId, String domain, Context context) {
        Log.d(TAG, "setup " + accountId + " " + domain);
    }

    public static void userInteracted() {
        Log.d(TAG, "user interacted");
    }

    public static void userLeftView(String viewId) {
        Log.d(TAG, "user left " + viewId);
    }

    /**
     * Nothing is recorded here, unlike the Chartbeat SDK, which reports the view to its servers.
     */
    public static void trackView(Context context, String viewId, String viewTitle) {
        Log.d(TAG, "view " + viewId + " " + viewTitle);
    }

    public static void setUserPaid() {
        Log.d(TAG, "user paid");
    }

    public static void setUserLoggedIn() {
        Log.d(TAG, "user logged in");
    }

    public static void setUserAnonymous() {
        Log.d(TAG, "user anonymous");
    }
}
