/*
 * Keeps a crop frame of a fixed ratio in view coordinates, padding included, over a FIT_CENTER
 * bitmap. A new bitmap, a new ratio or a size change only marks the frame stale; the next draw or
 * crop recentres it through resetCrop, once the image matrix matches the layout. Touches go
 * through onTouchEvent: a press picks between moving and resizing, and each move shifts or resizes
 * the frame within imageBounds. getCroppedImage maps the frame back through the inverse image
 * matrix to bitmap pixels.
 */
package com.callavia.android.customviews

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Shows a bitmap with a crop frame of a fixed aspect ratio. Dragging inside the frame moves it,
 * dragging a corner resizes it; the frame stays on the image.
 */
class CropImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {

    private var bitmap: Bitmap? = null
    private var ratioX = 1
    private var ratioY = 1
    /**
     * In view coordinates, with padding included, the same space as imageBounds and touch events.
     */
    private val crop = RectF()
    /**
     * Deferred because the image matrix and view size are only right after layout, so the frame is
     * rebuilt lazily in onDraw or getCroppedImage.
     */
    private var needsReset = true
    private var lastX = 0f
    private var lastY = 0f
    /** The corner held fixed while resizing, or null while moving. */
    private var anchor: Pair<Float, Float>? = null
    private val density = resources.displayMetrics.density
    private val shade = Paint().apply { color = 0x99000000.toInt() }
    private val frame = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = 2 * density
    }

    init {
        scaleType = ScaleType.FIT_CENTER
    }

    override fun setImageBitmap(bm: Bitmap?) {
        bitmap = bm
        super.setImageBitmap(bm)
        needsReset = true
        invalidate()
    }

    fun setAspectRatio(aspectRatioX: Int, aspectRatioY: Int) {
        ratioX = aspectRatioX
        ratioY = aspectRatioY
        needsReset = true
        invalidate()
    }

    /** The part of the bitmap under the frame; an empty 1x1 bitmap when there is no image. */
    fun getCroppedImage(): Bitmap {
        val bm = bitmap ?: return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        if (needsReset) resetCrop()
        val inverse = Matrix()
        imageMatrix.invert(inverse)
        // The image matrix maps into the padded content area, so padding is removed before
        // inverting; imageBounds adds it back the other way.
        val r = RectF(crop).apply { offset(-paddingLeft.toFloat(), -paddingTop.toFloat()) }
        inverse.mapRect(r)
        // The clamps keep the region inside the bitmap and at least 1 pixel wide and high. For
        // example, on a 100-pixel-wide bitmap, left -3 becomes x 0, and a width of 120 becomes w
        // 100.
        val x = r.left.toInt().coerceIn(0, bm.width - 1)
        val y = r.top.toInt().coerceIn(0, bm.height - 1)
        val w = r.width().toInt().coerceIn(1, bm.width - x)
        val h = r.height().toInt().coerceIn(1, bm.height - y)
        return Bitmap.createBitmap(bm, x, y, w, h)
    }

    private fun imageBounds(): RectF {
        val bm = bitmap ?: return RectF()
        return RectF(0f, 0f, bm.width.toFloat(), bm.height.toFloat()).also {
            imageMatrix.mapRect(it)
            it.offset(paddingLeft.toFloat(), paddingTop.toFloat())
        }
    }

    /** The largest frame of the ratio that fits in 80% of the image, centered. */
    private fun resetCrop() {
        // Example: bounds of 1000x500 with a 16:9 ratio give w 800 and h 450, which exceeds 400,
        // so h becomes 400 and w about 711.
        val b = imageBounds()
        var w = b.width() * 0.8f
        var h = w * ratioY / ratioX
        if (h > b.height() * 0.8f) {
            h = b.height() * 0.8f
            w = h * ratioX / ratioY
        }
        crop.set(b.centerX() - w / 2, b.centerY() - h / 2, b.centerX() + w / 2, b.centerY() + h / 2)
        needsReset = false
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        needsReset = true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (bitmap == null) return
        if (needsReset) resetCrop()
        val w = width.toFloat()
        val h = height.toFloat()
        // The four rectangles cover above and below the frame at full width, then left and right
        // of it between its top and bottom, so no area is shaded twice.
        canvas.drawRect(0f, 0f, w, crop.top, shade)
        canvas.drawRect(0f, crop.bottom, w, h, shade)
        canvas.drawRect(0f, crop.top, crop.left, crop.bottom, shade)
        canvas.drawRect(crop.right, crop.top, w, crop.bottom, shade)
        canvas.drawRect(crop, frame)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (bitmap == null) return false
        val x = event.x
        val y = event.y
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val grab = 32 * density
                val nearLeft = abs(x - crop.left) < grab
                val nearRight = abs(x - crop.right) < grab
                val nearTop = abs(y - crop.top) < grab
                val nearBottom = abs(y - crop.bottom) < grab
                // A corner is grabbed only when the touch is near both a vertical and a horizontal
                // edge, and the opposite corner is fixed. For example, a touch near the left and
                // top anchors at (right, bottom); on a frame narrow enough to be near both sides,
                // left wins.
                anchor = if ((nearLeft || nearRight) && (nearTop || nearBottom)) {
                    Pair(if (nearLeft) crop.right else crop.left, if (nearTop) crop.bottom else crop.top)
                } else {
                    null
                }
                // Returning false from the press gives up the whole gesture, so touches outside
                // the frame reach the parent.
                if (anchor == null && !crop.contains(x, y)) return false
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                val b = imageBounds()
                val fixed = anchor
                if (fixed == null) {
                    // Each shift is clamped so every edge stays inside the image bounds; the frame
                    // stops at an edge rather than leaving it.
                    val dx = (x - lastX).coerceIn(b.left - crop.left, b.right - crop.right)
                    val dy = (y - lastY).coerceIn(b.top - crop.top, b.bottom - crop.bottom)
                    crop.offset(dx, dy)
                } else {
                    resize(fixed.first, fixed.second, x, y, b)
                }
                invalidate()
            }
        }
        // Also stored on the press, so the first move measures from the touch-down point.
        lastX = x
        lastY = y
        return true
    }

    /** Spans the frame from the fixed corner towards (x, y), keeping the ratio and the bounds. */
    private fun resize(ax: Float, ay: Float, x: Float, y: Float, b: RectF) {
        // The direction is measured from the fixed corner, so dragging past it flips the frame to
        // the other side.
        val dirX = if (x >= ax) 1 else -1
        val dirY = if (y >= ay) 1 else -1
        val roomX = if (dirX > 0) b.right - ax else ax - b.left
        val roomY = if (dirY > 0) b.bottom - ay else ay - b.top
        // Width is the larger of the horizontal reach and the vertical reach converted by the
        // ratio, at least 48dp, then capped by the room in both axes; the cap comes last, so near
        // an edge the frame can shrink below 48dp. Example: at 1:1 and density 1, with anchor
        // (100,100), finger (160,130) and 50 pixels of room below, w = min(max(60,30), 50) = 50.
        var w = max(abs(x - ax), abs(y - ay) * ratioX / ratioY).coerceAtLeast(48 * density)
        w = min(w, min(roomX, roomY * ratioX / ratioY))
        val h = w * ratioY / ratioX
        // min and max keep left above right and top above bottom whichever way the frame points.
        crop.set(min(ax, ax + dirX * w), min(ay, ay + dirY * h), max(ax, ax + dirX * w), max(ay, ay + dirY * h))
    }
}
