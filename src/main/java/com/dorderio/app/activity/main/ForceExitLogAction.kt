/*
 * Dialog callback that logs a force exit after a saving issue, including the locally stored
 * version, then exits the editor.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import com.dorderio.core.util.Logger

class ForceExitLogAction(private val outer: ForceExitPrompt) : Function1<DialogInterface, Unit> {
    override fun invoke(it: DialogInterface) {
        Logger.info("User force exited editor after saving_issue and version ${outer.outer.activity.storedVersion} already stored locally")
        outer.outer.activity.exitEditor()
    }
}
