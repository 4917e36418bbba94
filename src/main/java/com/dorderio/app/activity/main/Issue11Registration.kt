package com.dorderio.app.activity.main

import android.app.Activity
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.ScreenType

/** Shows the dialog screen [screen] (a picker) over this screen. */
fun ToolbarActivity.showDialogScreen(screen: ScreenType) = showDialog(screen)

/** The screen is still there to act on (not finishing or destroyed). */
fun Activity.isReady(): Boolean = !isFinishing && !isDestroyed
