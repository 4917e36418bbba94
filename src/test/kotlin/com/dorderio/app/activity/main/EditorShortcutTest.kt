package com.dorderio.app.activity.main

import android.content.Intent
import android.content.pm.ShortcutManager
import com.dorderio.app.model.Project
import com.dorderio.core.util.jsonString
import com.dorderio.standin.StandInServerTest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** J20: once the editor has loaded a design, the launcher's "editor" shortcut opens that design again. */
@RunWith(RobolectricTestRunner::class)
class EditorShortcutTest : StandInServerTest() {
    /** Opens the editor as Project.open does and answers as the page does once it has loaded. */
    private fun edit(project: Project) {
        val editor = Robolectric.buildActivity(DesignEditorActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), DesignEditorActivity::class.java)
                .putExtra("argProject", jsonString(project)).putExtra("argProjectId", project.encodedId)).setup().get()
        editor.EditorBridge().onEvent("loaded", """{"book_id": "${project.encodedId}"}""")
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun theLastEditedDesignGetsTheContinueEditingShortcut() {
        val shortcuts = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager::class.java)
        edit(Project().apply { encodedId = "abc123"; title = "Flyer" })

        val first = shortcuts.dynamicShortcuts.single()
        assertEquals("editor", first.id)
        assertEquals("Flyer", first.shortLabel.toString())
        assertEquals(Intent.ACTION_VIEW, first.intent!!.action)
        assertEquals(DesignEditorActivity::class.java.name, first.intent!!.component?.className)
        assertEquals("abc123", JSONObject(first.intent!!.getStringExtra("argProject")!!).getString("encoded_id"))

        // Another design: the same shortcut now opens it; a long title is shortened to "Edit".
        edit(Project().apply { encodedId = "def456"; title = "Summer menu 2026" })
        val updated = shortcuts.dynamicShortcuts.single()
        assertEquals("editor", updated.id)
        assertEquals("Summer menu 2026", updated.longLabel.toString())
        assertEquals(RuntimeEnvironment.getApplication().getString(com.dorderio.menus.R.string.edit), updated.shortLabel.toString())
        assertEquals("def456", JSONObject(updated.intent!!.getStringExtra("argProject")!!).getString("encoded_id"))
    }
}
