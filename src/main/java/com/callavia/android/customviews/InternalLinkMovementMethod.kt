/*
 * On a finger lift, finds the character under the touch; if it carries a URLSpan, the URL goes to
 * the callback and the event is consumed. Every other event, and every lift that is not on a link,
 * gets the normal LinkMovementMethod handling.
 */
package com.callavia.android.customviews

import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.MotionEvent
import android.widget.TextView

/** Hands a tapped link's URL to [onLinkClick] instead of opening it. */
class InternalLinkMovementMethod(private val onLinkClick: (String) -> Unit) : LinkMovementMethod() {

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            // Converts to the text layout's coordinates by removing the padding and adding the
            // scroll offset.
            val x = event.x.toInt() - widget.totalPaddingLeft + widget.scrollX
            val y = event.y.toInt() - widget.totalPaddingTop + widget.scrollY
            // Before the text is laid out, the tap is not handled.
            val layout = widget.layout ?: return false
            val offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x.toFloat())
            val link = buffer.getSpans(offset, offset, URLSpan::class.java).firstOrNull()
            if (link != null) {
                onLinkClick(link.url)
                return true
            }
        }
        return super.onTouchEvent(widget, buffer, event)
    }
}
