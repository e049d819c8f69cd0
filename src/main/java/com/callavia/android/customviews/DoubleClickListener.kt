/*
 * Fires onDoubleClick when a click comes within 300 ms of the last click that was not paired.
 */
package com.callavia.android.customviews

import android.os.SystemClock
import android.view.View

/**
 * Calls [onDoubleClick] when a second click follows the first within [DOUBLE_CLICK_MS].
 */
abstract class DoubleClickListener : View.OnClickListener {
    private var lastClick = 0L

    abstract fun onDoubleClick()

    override fun onClick(v: View?) {
        val now = SystemClock.uptimeMillis()
        if (now - lastClick < DOUBLE_CLICK_MS) {
            // Reset so that a third quick click starts a new pair instead of firing again.
            lastClick = 0L
            onDoubleClick()
        } else {
            lastClick = now
        }
    }

    companion object {
        const val DOUBLE_CLICK_MS = 300L
    }
}
