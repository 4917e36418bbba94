package com.dorderio.app.activity.main

import com.dorderio.core.util.alert
import com.dorderio.menus.R

/**
 * Leaving the editor (back): unsaved work is saved first and the editor closes once saved; while the
 * editor cannot save, [ForceExitPrompt] asks whether to leave anyway.
 */
class EditorExitHandler(val activity: DesignEditorActivity) : () -> Unit {
    override fun invoke() {
        activity.run {
            when {
                blockingDialog != null || saveDialogShown -> ForceExitPrompt(this@EditorExitHandler, lastSaveError).show()
                designModified || pagesChanged || structureChanged -> {
                    actionOnSave = DesignEditorActivity.ActionOnSave.EXIT
                    AutoSaveAction(this@EditorExitHandler, false)()
                }
                else -> exitEditor()
            }
        }
    }
}

/** "Save and exit?" with Save (saves, then closes) and Cancel (stays). */
class SaveAndExitCallback(val activity: DesignEditorActivity) {
    fun show() = activity.alert(R.string.save, R.string.exit) {
        positiveButton(R.string.save, SaveAndExitConfirmAction(this@SaveAndExitCallback))
        negativeButton(android.R.string.cancel, SaveAndExitCancelAction)
    }.show()
}

/** Leaving although the design could not be saved: Exit leaves, Help reports the problem, cancelling closes the editor. */
class ForceExitPrompt(val outer: EditorExitHandler, val error: String?) {
    fun show() = outer.activity.alert(R.string.are_you_sure_q, R.string.we_are_having_trouble_saving_your_project) {
        positiveButton(R.string.exit, ForceExitLogAction(this@ForceExitPrompt))
        neutralButton(R.string.help, ForceExitReportAction(this@ForceExitPrompt))
        onCancelled(ForceExitDismissAction(this@ForceExitPrompt))
    }.show()
}
