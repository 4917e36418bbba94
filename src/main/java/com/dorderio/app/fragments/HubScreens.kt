package com.dorderio.app.fragments

import androidx.fragment.app.Fragment
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.fragment.DialogScreenFragment

/** Shows [fragment] (a dialog screen's fragment) as a dialog of this activity. */
fun ToolbarActivity.showDialog(fragment: Fragment): DialogScreenFragment? =
    (fragment as? DialogScreenFragment)?.let { showDialog(it) }

/** Lets the user pick a PDF to edit: now ([now]) or once the screen is back in front. */
fun com.dorderio.app.fragments.tour.PdfEditingEntryPoint.openPdfForEditing(now: Boolean) {
    requestingPdfForEditing = true
    requestingAnyFile = false
    if (now) requestFile() else requestFileOnResume = true
}

/** Marks [fragment] as a root screen of the drawer: the drawer can be opened from it. */
fun com.dorderio.core.fragment.ScreenFragment.drawerGroup() {
    (activity as? com.dorderio.core.activity.DrawerActivity)?.lockDrawer(false)
}

/** The photo picker (named: the home tools reach it whichever media pickers this build holds). */
val photoPickerActivity: Class<*> get() = Class.forName("com.dorderio.app.activity.PhotoPickerActivity")
