/*
 * Calls the owning activity's saveDesign with the stored autoSave flag.
 */
package com.dorderio.app.activity.main

class AutoSaveAction(private val outer: EditorExitHandler, private val autoSave: Boolean) : Function0<Unit> {
    override fun invoke() {
        outer.activity.saveDesign(autoSave)
    }
}
