package com.dorderio.app.activity.main

import com.dorderio.app.ui.compose.editor.EditorTopBarActionType

class DesignEditorActivity : Hilt_DesignEditorActivity(EditorTopBarActionType.values()) {
    enum class PrintStep { IMAGES }
}
