package com.dorderio.core.util

import android.app.Activity
import android.content.Intent
import android.text.Spannable
import android.text.method.ArrowKeyMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.MotionEvent
import android.widget.TextView

/**
 * Lets a TextView's links be tapped while its text stays selectable (when asked): a tap on a
 * URLSpan hands its URL to [onLink] (another ClickableSpan runs itself); anything else is
 * ordinary text movement.
 */
open class SelectableLinkMovementMethod(private val onLink: ((String) -> Unit)?) : ArrowKeyMovementMethod() {

    companion object {
        /** Makes [textView]'s links call [onLink]; [selectable] keeps its text selectable. */
        @JvmStatic
        fun attach(textView: TextView, selectable: Boolean, onLink: (String) -> Unit) {
            textView.setTextIsSelectable(selectable)
            textView.movementMethod = SelectableLinkMovementMethod(onLink)
        }

        @JvmStatic
        fun attachTo(textView: TextView, selectable: Boolean, onLink: (String) -> Unit) = attach(textView, selectable, onLink)

        /** Makes [textView]'s links open in activity [A] (its "url" extra). */
        inline fun <reified A : Activity> apply(activity: Activity?, textView: TextView, selectable: Boolean) =
            attach(textView, selectable) { url -> activity?.startActivity(Intent(activity, A::class.java).putExtra("url", url)) }
    }

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            val layout = widget.layout
            if (layout != null) {
                val x = event.x.toInt() - widget.totalPaddingLeft + widget.scrollX
                val y = event.y.toInt() - widget.totalPaddingTop + widget.scrollY
                val offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x.toFloat())
                val link = buffer.getSpans(offset, offset, ClickableSpan::class.java).firstOrNull()
                if (link != null) {
                    if (link is URLSpan && onLink != null) onLink.invoke(link.url) else link.onClick(widget)
                    return true
                }
            }
        }
        return super.onTouchEvent(widget, buffer, event)
    }
}
