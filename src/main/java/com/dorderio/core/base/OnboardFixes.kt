package com.dorderio.core.base

/** The context a view's tint resolves its colours in. */
fun tintContext(view: android.view.View): android.content.Context = tintContext(view.context)
