package com.dorderio.app.ui.compose.editor

/** The actions an editor screen offers in its top bar. */
enum class EditorTopBarActionType {
    UNDO, REDO, LAYERS, PAGES, SHARE, SAVE
}
