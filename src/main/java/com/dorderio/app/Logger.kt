package com.dorderio.app

/** The app's logger under the name TeamViewHolderAddPermission imports; it writes through core's Logger. */
object Logger {
    fun w(message: String, t: Throwable?) = com.dorderio.core.util.Logger.warn(message, t)
}
