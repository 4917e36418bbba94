package com.dorderio.app.fragments.editor

import androidx.fragment.app.Fragment
import com.dorderio.app.utilities.LicensePayment
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.fragment.DialogScreenFragment

/** Shows [fragment] (a dialog screen, such as the licence screens' image viewer). */
fun ToolbarActivity.showDialog(fragment: Fragment) {
    (fragment as? DialogScreenFragment)?.let { showDialog(it, false) }
}

/** Shows the cart's totals again. */
fun LicensePayment.refreshViews() = updateUi()
