package com.dorderio.app.fragments.tour

import android.view.View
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
