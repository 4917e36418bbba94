package com.dorderio.core.activity

import android.app.Activity
import androidx.fragment.app.Fragment
import com.dorderio.core.fragment.DialogScreenFragment

/** Shows a screen created as a plain Fragment (DialogScreen.create()) as a dialog screen, if it is one. */
fun Activity?.showDialogScreen(fragment: Fragment): DialogScreenFragment? = (fragment as? DialogScreenFragment)?.let { showDialogScreen(it) }
