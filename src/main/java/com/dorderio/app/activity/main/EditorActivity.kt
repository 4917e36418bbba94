package com.dorderio.app.activity.main

import com.dorderio.app.ui.compose.editor.EditorTopBarActionType
import com.dorderio.core.activity.ToolbarActivity

/** What Hilt generates for EditorActivity: nothing is injected. */
interface EditorActivityComponent {
    fun inject(activity: EditorActivity)
}

/** What Hilt generates for DesignEditorActivity: nothing is injected. */
interface DesignEditorActivityComponent {
    fun inject(activity: DesignEditorActivity)
}

/** Base of the editor screens: a screen without the app toolbar whose top bar offers [topBarActions]. */
abstract class EditorActivity(val topBarActions: Array<EditorTopBarActionType>) : ToolbarActivity() {
    override val isToolbarEnabled: Boolean get() = false
}
