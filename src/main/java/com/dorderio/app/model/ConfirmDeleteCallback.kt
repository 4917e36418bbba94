/*
 * Acts as a no-argument function that shows a two-button alert. The delete button gets this
 * callback, which carries the project and the activity, and the cancel button gets
 * IgnoreDialogClick.
 */
package com.dorderio.app.model

import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.createAlert
import com.dorderio.menus.R

/** Asks whether [project] is to be deleted; confirming deletes it (ConfirmDeleteYes) */
class ConfirmDeleteCallback(val project: Project, val activity: ToolbarActivity) : () -> Unit {
    override fun invoke() {
        createAlert(activity, activity.getString(R.string.project_deletion_is_permanent_are_you_sure_q), activity.getString(R.string.delete_project_q)) {
            positiveButton(R.string.action_delete, ConfirmDeleteYes(this@ConfirmDeleteCallback))
            negativeButton(android.R.string.cancel, IgnoreDialogClick)
        }.show()
    }
}
