/*
 * Runs on the UI thread with the loaded content: it pauses editor updates, then shows the
 * unsaved-changes alert through showWithResult, using the restore and discard button keys.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.test.editor
import com.dorderio.core.util.alert
import com.dorderio.core.util.showWithResult
import com.dorderio.menus.R

class RestoreHistoryVersionPrompt(val outer: RestoreHistoryVersion, val svg: String) : Function1<DesignEditorActivity, Unit> {
    override fun invoke(activity: DesignEditorActivity) {
        activity.pauseEditorUpdates()

        // Only a non-null result adds the page's design ID to pagesWithUnsavedChanges.
        if (activity.alert(R.string.this_design_has_unsaved_changes_from_the_last_time_you_worked_on_it_etc, R.string.restore_previous_changes_q, builder = RestoreHistoryVersionAlert(this, activity)).showWithResult(editor.button.restore.key, editor.button.discard.key) != null)
            activity.pagesWithUnsavedChanges.add(outer.page.designId)
    }
}
