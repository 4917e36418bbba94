/*
 * On confirmation, shows a processing indicator and sends an "action=start" form to the project's
 * inkive/delete endpoint through FirestarterK. RemoveYourselfAsCoCreatorAndFromTableView receives
 * the response.
 */
package com.dorderio.app.model

import android.content.DialogInterface
import com.dorderio.app.network.FirestarterK
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.menus.R
import okhttp3.FormBody

class DeleteProjectFromServerYes(private val project: Project, private val activity: ToolbarActivity) : (DialogInterface) -> Unit {
    override fun invoke(dialogInterface: DialogInterface) {
        // The indicator shown here is hidden by the response handler, not by this class.
        activity.showProgress(R.string.processing)

        FirestarterK(
            activity,
            "inkive/delete/${project.encodedId}",
            FormBody.Builder().add("action", "start").build(),
            then = RemoveYourselfAsCoCreatorAndFromTableView(project, activity)
        )
    }
}
