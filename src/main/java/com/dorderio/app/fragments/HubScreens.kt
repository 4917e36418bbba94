package com.dorderio.app.fragments

import androidx.fragment.app.Fragment
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.fragment.DialogScreenFragment

/** Shows [fragment] (a dialog screen's fragment) as a dialog of this activity. */
fun ToolbarActivity.showDialog(fragment: Fragment): DialogScreenFragment? =
    (fragment as? DialogScreenFragment)?.let { showDialog(it) }
