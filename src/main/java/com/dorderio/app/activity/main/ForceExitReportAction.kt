/*
 * Dialog callback that passes the prompt's error to logEditorException, tagged saving_issue.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface

class ForceExitReportAction(private val outer: ForceExitPrompt) : Function1<DialogInterface, Unit> {
    override fun invoke(it: DialogInterface) {
        outer.outer.activity.logEditorException("saving_issue", Exception("Editor exception: ${outer.error}"))
    }
}
