package com.dorderio.core.base

import android.view.View

/** The colour [resId] in [view]'s theme. */
fun colorOf(view: View, resId: Int): Int = view.context.getColor(resId)
