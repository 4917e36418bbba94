/*
 * Dialog callback that, on confirmation, calls project.deleteFromServer with the activity it was
 * built with.
 */
package com.dorderio.app.model

import android.content.DialogInterface
import com.dorderio.core.activity.ToolbarActivity

class DeleteProjectDialogYes(private val project: Project, private val activity: ToolbarActivity) : (DialogInterface) -> Unit {
    override fun invoke(dialogInterface: DialogInterface) {
        project.deleteFromServer(activity)
    }
}
