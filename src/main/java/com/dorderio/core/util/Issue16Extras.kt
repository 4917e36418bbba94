package com.dorderio.core.util

import androidx.appcompat.app.AlertDialog

// Alert members AlertCallback (issue 16) calls that core's AlertCompat does not offer yet.

/** Applies [init] to this alert and shows it. */
fun <D : AlertDialog> AlertCompat<D>.alert(init: AlertCompat<D>.() -> Unit): D? = apply(init).show()
