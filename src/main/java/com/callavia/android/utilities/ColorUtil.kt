package com.callavia.android.utilities

import android.graphics.Color

private val HEX_COLOR = Regex("[0-9a-fA-F]{6}|[0-9a-fA-F]{8}")

/**
 * Reads "#RRGGBB" or "#AARRGGBB", with or without the "#". An empty or malformed value gives
 * [fallback], transparent unless the caller passes its own, so an unset colour can be told apart.
 */
fun parseColor(color: String, fallback: Int = Color.TRANSPARENT): Int {
    val hex = color.trim().removePrefix("#")
    if (!hex.matches(HEX_COLOR)) return fallback
    val value = hex.toLong(16)
    return if (hex.length == 6) (value or 0xFF000000).toInt() else value.toInt()
}
