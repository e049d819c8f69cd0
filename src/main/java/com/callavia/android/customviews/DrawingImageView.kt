package com.callavia.android.customviews

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatImageView

/**
 * An image view on which a finger draws strokes once drawing is allowed. The eraser removes
 * strokes only, never the image beneath them.
 */
class DrawingImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {

    var isDrawingAllowed = false
        private set
    var brushColor = Color.RED
    /** Stroke width in dp. */
    var brushSize = 8
    private var eraser = false
    private val strokes = mutableListOf<Pair<Path, Paint>>()
    private var currentPath: Path? = null

    fun allowDrawing(allow: Boolean) {
        isDrawingAllowed = allow
    }

    fun setEraserMode(on: Boolean) {
        eraser = on
    }

    /**
     * Takes the largest size of the image's aspect that fits the space offered, so the view is
     * exactly the page and overlays placed by fractions of its size match the page.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val image = drawable
        if (image == null || image.intrinsicWidth <= 0 || image.intrinsicHeight <= 0) {
            return super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
        val ratio = image.intrinsicHeight.toFloat() / image.intrinsicWidth
        var w = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            image.intrinsicWidth
        } else {
            MeasureSpec.getSize(widthMeasureSpec)
        }
        var h = (w * ratio).toInt()
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED && h > MeasureSpec.getSize(heightMeasureSpec)) {
            h = MeasureSpec.getSize(heightMeasureSpec)
            w = (h / ratio).toInt()
        }
        setMeasuredDimension(w, h)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isDrawingAllowed) return super.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                currentPath = Path().apply { moveTo(event.x, event.y) }.also { strokes.add(it to newPaint()) }
            }
            MotionEvent.ACTION_MOVE -> currentPath?.lineTo(event.x, event.y)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> currentPath = null
        }
        invalidate()
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (strokes.isEmpty()) return
        // A layer of its own, so the eraser's CLEAR mode clears strokes and not the page.
        val layer = canvas.saveLayer(null, null)
        strokes.forEach { (path, paint) -> canvas.drawPath(path, paint) }
        canvas.restoreToCount(layer)
    }

    private fun newPaint() = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        strokeWidth = brushSize.coerceAtLeast(1) * resources.displayMetrics.density
        color = brushColor
        if (eraser) xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }
}
