/*
 * Switches a window in and out of fullscreen through the compat insets controller, which hides or
 * shows the status and navigation bars together. It also tells tablets from phones by the smallest
 * screen width.
 */
package com.callavia.android.utilities

import android.content.Context
import android.view.Window
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/** Hides the system bars; a swipe from the edge shows them for a moment. */
fun setFullscreen(window: Window) {
    WindowCompat.getInsetsController(window, window.decorView).apply {
        systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        hide(WindowInsetsCompat.Type.systemBars())
    }
}

fun exitFullscreen(window: Window) {
    WindowCompat.getInsetsController(window, window.decorView).show(WindowInsetsCompat.Type.systemBars())
}

/**
 * Smallest width ignores rotation, so a 411dp-wide phone gives false in either orientation, while
 * a 600dp device gives true.
 */
fun Context.isDeviceTablet(): Boolean = resources.configuration.smallestScreenWidthDp >= 600
