/*
 * Applies the editor's history JSON to the activity. It clears isWaitingForHistory, optionally
 * refreshes selection, and sets canUndo and canRedo from the entry named by "current". It then
 * records that version in lastRestoredState. A missing "current" (-1) leaves undo state untouched,
 * and with updateSelection false a waiting custom editor is shown.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.Logger
import org.json.JSONObject

class ProcessHistory(val activity: DesignEditorActivity) : (JSONObject, Boolean) -> Unit {
    fun processHistory(joHistory: JSONObject, updateSelection: Boolean = true) {
        Logger.debug("joHistory: $joHistory")

        activity.isWaitingForHistory = false

        if (updateSelection)
            activity.refreshSelection(false)

        var versionToRestore = joHistory.optInt("current", -1)

        if (versionToRestore != -1) {
            try {
                // Keys are version numbers as strings, so current 3 reads history["3"]. A failed
                // lookup is only logged, yet lastRestoredState is still set.
                val entry = joHistory.getJSONObject("history").getJSONObject(versionToRestore.toString())

                activity.canUndo = entry.has("parent")
                // A missing children array counts as zero, so redo is off.
                activity.canRedo = (entry.optJSONArray("children")?.length() ?: 0) > 0

                Logger.info("History versions: ${joHistory.getJSONObject("history").length()}")

                activity.updateUndoRedo()
            } catch (th: Throwable) {
                Logger.error(Exception("Failed to get $versionToRestore from $joHistory", th))
            }

            activity.lastRestoredState = versionToRestore
        }

        if (!updateSelection) {
            if (activity.waitingForCustomEditor)
                activity.showCustomEditor(true)
        }
    }

    override fun invoke(joHistory: JSONObject, updateSelection: Boolean) {
        processHistory(joHistory, updateSelection)
    }
}
