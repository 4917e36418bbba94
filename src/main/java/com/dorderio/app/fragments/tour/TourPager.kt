package com.dorderio.app.fragments.tour

import android.view.View
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.AppBarLayout
import com.dorderio.app.DialogScreen
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.menus.R
import com.dorderio.core.base.Pager
import com.dorderio.core.fragment.ScreenFragment
import setup.AccountSetupBase2

/** Shows the dialog screen [screen] over this activity. */
fun ToolbarActivity.openDialogScreen(screen: DialogScreen) = showDialog(screen)

/** Records that the set-up step is shown. */
fun AccountSetupBase2.initScreen() = Analytics.trackScreen(screen.name, "account_setup")

/** Shows (View.VISIBLE) or hides the step's progress while its answers are sent. */
fun AccountSetupBase2.setCategoryLoading(visibility: Int) {
    getCachedView(R.id.progressMain)?.visibility = visibility
}

/** The pager this screen is a page of, if any. */
val ScreenFragment.pager: Pager? get() = parentPager

/** Shows the page at [index]. */
fun Pager.selectPage(index: Int) = selectPageIndex(index)

/** Shows (or hides) the activity's toolbar. */
fun ToolbarActivity.showToolbar(show: Boolean) {
    toolbar?.visibility = if (show) View.VISIBLE else View.GONE
}

/** The pager's ViewPager. */
fun Pager.pager(): ViewPager = viewPager()

/** Rebuilds the pages (e.g. once the configuration is known). */
fun Pager.refreshPages() = reloadPages()

/** Shows the next page, wrapping round to the first after the last. */
fun Pager.next() {
    val vp = viewPagerOrNull() ?: return
    val count = vp.adapter?.count ?: return
    if (count > 0) vp.currentItem = (vp.currentItem + 1) % count
}

/** Whether the activity's app bar is laid out. */
val ToolbarActivity.appBarReady: Boolean get() = findViewById<AppBarLayout>(R.id.appBar)?.isLaidOut == true

/** Whether the app bar is scrolled fully out of view (an activity without one is never collapsed). */
fun ToolbarActivity.isAppBarCollapsed(): Boolean {
    val bar = findViewById<AppBarLayout>(R.id.appBar) ?: return false
    val range = bar.height - bar.minimumHeight
    return range > 0 && -appBarOffset >= range
}

/** A catalog format's layout is the format itself, found by its key. */
val com.dorderio.app.model.LayoutFormat.layoutId: String get() = key
