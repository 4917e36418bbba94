package com.dorderio.core.base

import android.view.View
import android.view.WindowInsets

/** Calls [listener] with [view]'s window insets whenever they are applied. */
fun <V : View> setOnApplyWindowInsets(view: V, listener: V.(WindowInsets) -> Unit) = view.setOnApplyWindowInsets { listener(it) }
