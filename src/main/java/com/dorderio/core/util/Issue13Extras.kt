package com.dorderio.core.util

import android.content.Context

/** Runs [show] (which shows its own toast) only while there is a [context]. */
@JvmName("toastLazyAction")
fun toastLazy(context: Context?, show: Function0<Unit>) {
    if (context != null) show()
}
