package com.callavia.android.eedition.model

/** A box on a page, in page pixels; the *Percent members give it as fractions of the page size. */
data class Region(
    val top: Int,
    val left: Int,
    val bottom: Int,
    val right: Int,
    val width: Int,
    val height: Int,
    val totalWidth: Int,
    val totalHeight: Int
) {
    val leftPercent: Float get() = fraction(left, totalWidth)
    val topPercent: Float get() = fraction(top, totalHeight)
    val widthPercent: Float get() = fraction(width, totalWidth)
    val heightPercent: Float get() = fraction(height, totalHeight)

    private fun fraction(value: Int, total: Int): Float = if (total > 0) value.toFloat() / total else 0f
}
