package com.dorderio.core.util

import androidx.appcompat.app.AlertDialog

// Alert members AlertCallback (issue 16) calls that core's AlertCompat does not offer yet.

/** Applies [init] to this alert and shows it. */
fun <D : AlertDialog> AlertCompat<D>.alert(init: AlertCompat<D>.() -> Unit): D? = apply(init).show()

/** A dialog showing [view] under the title [titleRes]. */
fun androidx.fragment.app.Fragment.customDialog(titleRes: Int, view: android.view.View, init: AlertCompat<AlertDialog>.() -> Unit = {}) =
    AlertCompat<AlertDialog>(requireContext()).apply {
        title = getString(titleRes)
        customView = view
        init()
    }

/** Tints this button's background with [color]. */
fun android.widget.Button.tint(color: Int) {
    backgroundTintList = android.content.res.ColorStateList.valueOf(color)
}
