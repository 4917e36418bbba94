package com.dorderio.core.fragment

import android.view.View

/**
 * A page of the intro tour: a screen with a name ([pageName], also the prefix of its raw
 * resources) and its index in the tour ("page_index" argument).
 */
abstract class TourPage : ScreenFragment() {

    abstract val pageName: String

    /** This page's position in the tour. */
    val pageIndex: Int get() = arguments?.getInt("page_index", 0) ?: 0

    /** The part of the page that holds its content. */
    open fun contentView(): View = requireView()

    /** Whether the tour is shown at all. */
    open fun isTourEnabled(): Boolean = true

    /** Called when the page scrolls into (or out of) view. */
    open fun onVisibilityChanged(visible: Boolean) {}

    override fun onUserVisibilityChanged(visible: Boolean) = onVisibilityChanged(visible)

    open fun onRefresh() {}
}
