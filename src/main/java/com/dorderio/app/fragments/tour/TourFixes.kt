package com.dorderio.app.fragments.tour

import android.view.View
import com.dorderio.app.DialogScreen
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.menus.R
import setup.AccountSetupBase2

/** Shows the dialog screen [screen] over this activity. */
fun ToolbarActivity.openDialogScreen(screen: DialogScreen) = showDialog(screen)

/** Records that the set-up step is shown. */
fun AccountSetupBase2.initScreen() = Analytics.trackScreen(screen.name, "account_setup")

/** Shows (View.VISIBLE) or hides the step's progress while its answers are sent. */
fun AccountSetupBase2.setCategoryLoading(visibility: Int) {
    getCachedView(R.id.progressMain)?.visibility = visibility
}
