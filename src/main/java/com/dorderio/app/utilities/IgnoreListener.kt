/*
 * Provides a shared do-nothing dialog callback, used as an ignore button.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface

class IgnoreListener {
    fun onIgnore(dialog: DialogInterface) {}

    companion object {
        val noOp = IgnoreListener()
    }
}
