package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement

/**
 * Carries the text captured when the update was scheduled. It is compared with the editor's latest
 * text when it runs.
 */
internal class UpdateTextDelayed(val element: EditorElement, val editor: DesignEditorActivity, val text: String) : () -> Unit {

    override fun invoke() {
        // Only apply if no newer text arrived in the meantime
        if (text == editor.lastEditedText) {
            element.text = text
            editor.applyTextChange(element)
        }
    }
}
