/*
 * Handles the editor's "loaded" callback, which gets a flag telling whether the design was edited.
 * It clears the loading flags, notifies the activity and refreshes its actions. It then decides
 * whether to save: with a pending save action and a project id, an unchanged project runs the
 * action at once, while a changed or missing project is saved first and runs the action
 * afterwards. Without a pending action, a save happens only when something changed or there is no
 * project. Last, it drops a page's locally stored copy once the editor's version has caught up,
 * and syncs state unless the activity is in the background.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.base.*
import com.dorderio.app.utilities.UsageKt
import com.dorderio.core.base.UiKt
import com.dorderio.core.util.ToasterKt
import com.dorderio.menus.R

class DesignEditorActivitySetUpEditorEventListeners9(
    private val activity: DesignEditorActivity
) : Function1<Boolean, Unit> {

    override fun invoke(wasEdited: Boolean) {
        // editorJustLoaded stays true for 3000 ms, until the delayed task below resets it.
        activity.editorJustLoaded = true
        activity.editorLoading = false
        activity.editorReloading = false

        // skipLoadedCallback is used up by one load: when it is set, onEditorLoaded is skipped
        // this once and the flag is reset, so the next load calls it again.
        if (activity.skipLoadedCallback)
            activity.skipLoadedCallback = false
        else
            activity.onEditorLoaded(true)

        if (wasEdited)
            activity.onDesignEdited()

        activity.refreshActions(true)

        UiKt.runDelayed(3000L) {
            activity.editorJustLoaded = false
        }

        if (activity.jsStringToRunOnLoad != null)
            activity.intent.removeExtra("argOnEditorLoadedJsStringToRun")

        if (activity.actionOnSave != null && (activity.projectId != null)) {
            if (activity.project != null && !activity.designModified && !activity.pagesChanged && !activity.structureChanged) {
                // currentPage is 1-based, so it is checked against 1..size before the index is
                // used; for example, currentPage 3 with 2 pages skips the timestamp. modifiedAt is
                // stored in seconds.
                if (activity.currentPage in 1..activity.project!!.pages.size)
                    activity.project!!.pages[activity.currentPage - 1].modifiedAt = System.currentTimeMillis() / 1000

                activity.performActionOnSave(activity.actionOnSave!!, true)
            } else {
                activity.showProgress(R.string.loading)

                // The action runs only if onSaveFinished returns true and a project exists; a
                // missing project shows a toast asking the user to contact support instead.
                activity.saveDesign(true) {
                    if (wasEdited)
                        activity.onDesignEdited()

                    if (activity.onSaveFinished()) {
                        activity.actionOnSave?.let { action ->
                            if (activity.project != null)
                                activity.performActionOnSave(action, true)
                            else
                                ToasterKt.toast(
                                    activity,
                                    formatString(
                                        R.string.something_went_wrong_please_contact_s,
                                        getString(R.string.support_at_app_com)
                                    )
                                )
                        }
                    }

                    // Cleared after every save callback, whether or not the action ran, so a
                    // pending action is tried once only.
                    activity.actionOnSave = null
                }
            }
        } else if (activity.project == null || activity.designModified || activity.pagesChanged || activity.structureChanged) {
            activity.saveDesign(true) {
                if (wasEdited)
                    activity.onDesignEdited()

                // When the intent carries argPrintRepairProject set to true, onSaveFinished is not
                // called after this save.
                if (!activity.intent.getBooleanExtra("argPrintRepairProject", false))
                    activity.onSaveFinished()
            }
        }

        // getOrNull gives null when there is no project or the 1-based currentPage is out of
        // range, which skips the cleanup below.
        val page = activity.project?.pages?.getOrNull(activity.currentPage - 1)

        // The stored copy is discarded once the editor's version is positive and at least the
        // version stored for the page; for example, editor version 5 against a stored 4 removes
        // the pref and deletes the page's local file.
        if (page != null && activity.editorVersion > 0 && activity.editorVersion >= getInt(UsageKt.getPrefs(), "prefsKeyLatestVersionStoredForId_" + page.id)) {
            removePref(UsageKt.getPrefs(), "prefsKeyLatestVersionStoredForId_" + page.id)
            page.localFile.delete()
        }

        if (!activity.inBackground)
            activity.syncState(saveState = true)
    }
}
