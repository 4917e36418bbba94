/*
 * Reshows the editor through the shared showEditor routine, then refreshes the current fragment if
 * one exists.
 */
package com.dorderio.app.activity.main

internal class DesignEditorActivityEditorLoaded3(private val activity: DesignEditorActivity, private val showEditor2: DesignEditorActivityEditorLoaded2) : () -> Unit {


    override fun invoke() {
        showEditor2.showEditor()
        activity.currentFragment?.refresh()
    }
}
