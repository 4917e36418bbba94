/*
 * Handles a Boolean dialog result: true sets reloadRequested and saves the design, while false
 * shows an error and exits the editor.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.showError

class AutoSaveDialogResultHandler(private val outer: EditorExitHandler, private val autoSave: Boolean) : (Any?) -> Unit {
    override fun invoke(result: Any?) {
        // The result must be a non-null Boolean, or this cast throws.
        if (result as Boolean) {
            outer.activity.run {
                reloadRequested = true
                saveDesign(autoSave)
            }
        } else {
            outer.activity.showError()
            outer.activity.exitEditor()
        }
    }
}
