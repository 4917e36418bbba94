/*
 * Page-list callback from the editor: it marks the pages as changed, refreshes the page list and,
 * unless the editor is still loading, schedules a save.
 */
package com.dorderio.app.activity.main

import org.json.JSONArray
import org.json.JSONObject

internal class DesignEditorActivitySetUpEditorEventListenersOnPagesChanged1(
    private val activity: DesignEditorActivity
) : Function3<JSONObject, JSONArray, String, Unit> {
    override fun invoke(json: JSONObject, jsonArray: JSONArray, text: String) {
        activity.pagesChanged = true

        activity.refreshPageList()

        // During loading no save is scheduled here; the load callback saves when pagesChanged is
        // set.
        if (!activity.editorLoading) {
            activity.scheduleSave {
                activity.pagesChanged = true
                activity.setBusy(true)
            }
        }
    }
}
