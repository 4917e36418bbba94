package com.dorderio.core.base

/** Whether this screen has an EventBus handler (onEvent*), which EventBus requires to register it. */
internal fun Any.receivesEvents(): Boolean = javaClass.methods.any { it.name.startsWith("onEvent") }
