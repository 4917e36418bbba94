package com.dorderio.app.utilities

import android.content.Context
import android.content.Intent

/**
 * Where a notification or a link sends the user. The ordinal travels as "index" in the intents
 * RedirectActivity receives; [open] starts the main screen on the target with its item.
 */
enum class RedirectTarget {
    TAB,
    REPORT_ISSUE,
    ADD_VIDEO,
    PDF,
    CONVERT;

    fun open(context: Context, item: String?) {
        context.startActivity(
            Intent().setClassName(context, "com.dorderio.app.activity.main.MainActivity")
                .putExtra("index", ordinal)
                .putExtra("redirectTarget", name)
                .putExtra("item", item)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        )
    }
}
