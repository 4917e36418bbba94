/*
 * Handles the editor's load callback. With a JSON payload, it records the project ID from book_id
 * and marks the editor loaded. It then reuses the held project if it matches, or loads it again.
 * Without a payload, it reloads the editor. On both paths, it then sets the workarea background
 * colour and updates editor state.
 */
package com.dorderio.app.activity.main

import android.webkit.WebView
import com.dorderio.app.utilities.getUsagePrefs
import com.dorderio.menus.R
import com.dorderio.core.base.colorOf
import com.dorderio.core.base.hex as colorToHex
import com.dorderio.core.base.removePref
import com.dorderio.menus.R.id as ViewIds
import com.dorderio.core.util.Logger
import org.json.JSONArray
import org.json.JSONObject
import web.evaluateScript

class EditorEventListener(private val activity: DesignEditorActivity) : (JSONObject?, JSONArray?, String?) -> Unit {

    override fun invoke(json: JSONObject?, jsonArray: JSONArray?, base: String?) {
        activity.run {
            intent.removeExtra("argUrlString")
            intent.removeExtra("argPreviewBlankSize")
            intent.removeExtra("argPreviewUrl")

            try {
                // A failed reset is logged and does not stop the rest of the load handling.
                resetEditorState()
            } catch (e: Throwable) {
                Logger.log(6, e)
            }

            if (json != null) {
                projectId = json.getString("book_id")

                // Synchronizes on lock, or on the activity when lock is null, while setting
                // editorLoaded and dismissing any snackbar.
                synchronized(lock ?: this@run) {
                    editorLoaded = true
                    try {
                        snackbarRef?.get()?.dismiss()
                    } catch (e: Throwable) {
                        Logger.log(6, e)
                    }
                }

                Logger.debug("EDITOR_LOADED with projectId: ${projectId!!}")
                getUsagePrefs().removePref("userPrefsKeyProjectCreatedWithoutOpening_${projectId!!}")

                val loaded = EditorLoadedAction(this)

                // A held project with a different encoded ID is dropped, with a warning that names
                // both IDs.
                if (project?.encodedId != projectId) {
                    if (project != null)
                        Logger.warn(Exception("Loaded different project ID, was ${project!!.encodedId}, replaced by $projectId"))

                    project = null
                }

                // If the project matches, the loaded action runs now and the current screen
                // refreshes. Otherwise, loadProject gets a failure action that wraps the same
                // loaded action.
                if (project != null) {
                    loaded()
                    currentScreen()?.refresh()
                } else
                    loadProject(false, EditorLoadedFailureAction(this, loaded))
            } else {
                reloadEditor()
            }
        }

        (activity.findCachedViewById(ViewIds.webView) as WebView?)?.let { view ->
            view.evaluateScript("AppBridge.editor.call('set_workarea_background_color', {color: '${colorOf(view, R.color.editor_background).colorToHex()}'})")
        }
        activity.updateEditorState()
    }
}
