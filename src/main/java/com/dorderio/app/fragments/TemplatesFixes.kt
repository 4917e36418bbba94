package com.dorderio.app.fragments

import androidx.fragment.app.Fragment
import com.dorderio.app.utilities.App

// Helpers the template pickers (Templates and its response handlers) call on their own package.

/** The app is installed on the device of [fragment]. */
fun App.isInstalled(fragment: Fragment): Boolean = fragment.context?.let { isInstalled(it) } ?: false

/** [px] in dp. */
fun pxToDp(px: Float): Float = px / com.dorderio.core.base.displayMetrics.density

/** Items loaded so far. */
val data.Pagination.count: Int get() = offset

/** 0 once the activity is destroyed, else its lifecycle state's rank (started, resumed...). */
val com.dorderio.core.activity.ToolbarActivity.state: Int get() = if (isDestroyed) 0 else lifecycle.currentState.ordinal

/** The activity is in the foreground (resumed). */
val com.dorderio.core.activity.ToolbarActivity.isInForeground: Boolean
    get() = lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)

/** The request failed before any answer from the server (no connection). */
val com.dorderio.app.network.ApiResponse<*>.networkError: Boolean get() = status <= 0 || status in com.dorderio.app.network.CODE_IO..com.dorderio.app.network.CODE_UNKNOWN_HOST

/** Reloads a screen: a list refreshes, a pager refreshes its current page. */
fun com.dorderio.core.fragment.ScreenFragment.refresh() {
    (this as? com.dorderio.core.fragment.RecyclerFragment<*>)?.refresh() ?: (this as? com.dorderio.core.base.Pager)?.refresh()
}

fun Fragment.toast(resId: Int) = context?.let { android.widget.Toast.makeText(it, resId, android.widget.Toast.LENGTH_SHORT).show() }
