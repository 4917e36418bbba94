package com.dorderio.core.activity

import android.app.Activity
import com.dorderio.core.base.ScreenType
import com.dorderio.core.fragment.DialogScreenFragment
import androidx.fragment.app.Fragment

/** Shows the dialog of [screen] over this activity when it is a ToolbarActivity. */
fun Activity?.showDialogScreen(screen: ScreenType): DialogScreenFragment? = (this as? ToolbarActivity)?.showDialog(screen)

/** Shows [dialog] over this activity when it is a ToolbarActivity. */
fun Activity?.showDialogScreen(dialog: DialogScreenFragment): DialogScreenFragment? = (this as? ToolbarActivity)?.showDialog(dialog)

/** Shows a screen created as a plain Fragment (DialogScreen.create()) as a dialog screen, if it is one. */
fun Activity?.showDialogScreen(fragment: Fragment): DialogScreenFragment? = (fragment as? DialogScreenFragment)?.let { showDialogScreen(it) }
