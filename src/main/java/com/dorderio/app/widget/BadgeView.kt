package com.dorderio.app.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

/** A small count over an icon (the notifications bell): hidden while the count is 0. */
class BadgeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs) {
    fun setBadgeCount(count: Int) {
        text = if (count > 99) "99+" else count.toString()
        visibility = if (count > 0) View.VISIBLE else View.GONE
    }
}
