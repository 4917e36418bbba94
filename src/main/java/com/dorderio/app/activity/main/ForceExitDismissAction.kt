/*
 * Dialog callback that finishes the editor on the activity reached through the prompt's outer
 * handler.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface

class ForceExitDismissAction(private val outer: ForceExitPrompt) : Function1<DialogInterface, Unit> {
    override fun invoke(it: DialogInterface) {
        outer.outer.activity.finishEditor()
    }
}
