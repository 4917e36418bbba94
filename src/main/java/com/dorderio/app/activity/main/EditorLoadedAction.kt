package com.dorderio.app.activity.main

import com.dorderio.app.utilities.prefs
import com.dorderio.core.base.set

/** Runs once the loaded design's project is known: remembers it as the last edited one and shows the editor. */
class EditorLoadedAction(private val activity: DesignEditorActivity) : () -> Unit {
    override fun invoke() {
        activity.run {
            projectId?.let { prefs.set("prefsKeyLastEditedProject", it) }
            editorLoaded = true
            onEditorLoaded(true)
        }
    }
}

/** The answer of loadProject: with the project the editor is shown, without it the error is shown and the editor closes. */
class EditorLoadedFailureAction(private val activity: DesignEditorActivity, private val loaded: EditorLoadedAction) : (Boolean) -> Unit {
    override fun invoke(found: Boolean) {
        if (found) loaded()
        else {
            com.dorderio.core.util.toast(activity, com.dorderio.menus.R.string.terrible_failure)
            activity.finish()
        }
    }
}
