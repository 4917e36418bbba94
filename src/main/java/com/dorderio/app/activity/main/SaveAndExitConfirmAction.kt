/*
 * Confirm handler that calls saveAndExitEditor on the callback's activity.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface

class SaveAndExitConfirmAction(private val outer: SaveAndExitCallback) : Function1<DialogInterface, Unit> {
    override fun invoke(it: DialogInterface) {
        outer.activity.saveAndExitEditor()
    }
}
