/*
 * Lays out and draws a drawable so its middle lines up with the middle of the text's
 * ascent-to-descent band. The size method fits the line's metrics to the image around that centre,
 * and the draw method moves the canvas to the same centre. Both read the drawable's bounds, so
 * those must be set before the span is used.
 */
package com.callavia.android.utilities

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.DynamicDrawableSpan

/**
 * An image span centred on the text line instead of sitting on the baseline.
 */
class VerticalImageSpan(private val image: Drawable) : DynamicDrawableSpan() {

    override fun getDrawable(): Drawable = image

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        val bounds = image.bounds
        fm?.let {
            val font = paint.fontMetricsInt
            // Ascent is negative: for ascent -20 and descent 6 the centre is -7, so a 20px image
            // gives ascent -17 and descent 3.
            val centre = font.ascent + (font.descent - font.ascent) / 2
            it.ascent = centre - bounds.height() / 2
            it.top = it.ascent
            it.descent = centre + bounds.height() / 2
            it.bottom = it.descent
        }
        // This is the width only when the bounds start at left 0.
        return bounds.right
    }

    override fun draw(
        canvas: Canvas, text: CharSequence?, start: Int, end: Int,
        x: Float, top: Int, y: Int, bottom: Int, paint: Paint
    ) {
        // Save and restore keep the translation from reaching later drawing on the canvas.
        canvas.save()
        val font = paint.fontMetricsInt
        val centre = y + font.ascent + (font.descent - font.ascent) / 2
        canvas.translate(x, (centre - image.bounds.height() / 2).toFloat())
        image.draw(canvas)
        canvas.restore()
    }
}
