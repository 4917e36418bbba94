package com.dorderio.core.util

import android.widget.TextView
import androidx.fragment.app.Fragment

/** Calls [listener] with [view]'s whole text after each change. */
fun onTextChanged(view: TextView, listener: (String) -> Unit) = view.onTextChanged { s, _, _, _ -> listener(s.toString()) }

fun setScreenTitle(fragment: Fragment, title: CharSequence?) = fragment.setScreenTitle(title)
