/*
 * Handles the reloaded project behind a scheduled-post edit: progress is hidden, a non-null
 * project is cached on the activity, and null shows an error. If the project still has the page
 * the edit refers to, the post editor opens with the project, edit, date and duplicate flag;
 * otherwise a toast says the design is gone, and the editor still opens unless duplicating.
 */
package com.dorderio.app.fragments

import android.view.View
import com.dorderio.app.activity.main.SchedulePostActivity
import com.dorderio.app.model.Project
import com.dorderio.app.model.cacheProject
import com.dorderio.app.utilities.toastError
import com.dorderio.core.util.toJson
import com.dorderio.core.util.toast
import com.dorderio.menus.R
import com.dorderio.core.util.createIntent
import java.util.Date

internal class ScheduleEditResultHandler(
    private val edit: Schedule.ScheduleEdit,
    private val date: Date
) : (Project?) -> Unit {

    override fun invoke(updatedProject: Project?) {
        edit.schedule.setProgressVisibility(View.GONE)

        // Caching comes before the page check, so the fresh project is kept even when the editor
        // does not open.
        updatedProject?.let { edit.schedule.lifecycleActivity.cacheProject(it) }

        if (updatedProject == null)
            edit.schedule.toastError()
        else if (updatedProject.pages.any { it.id == edit.thisEdit.pageId }) {
            val activity = edit.schedule.lifecycleActivity
            edit.schedule.startActivity(
                activity?.let {
                    createIntent(
                        it, SchedulePostActivity::class.java,
                        "argProject" to updatedProject.toJson(),
                        "item" to edit.thisEdit.toJson(),
                        "DATE" to date,
                        "DUPLICATING" to edit.duplicate
                    )
                }
            )
        } else {
            edit.schedule.toast(R.string.this_design_does_not_exist_anymore)

            // A duplicate of a missing design stops at the toast.
            if (!edit.duplicate) {
                val activity = edit.schedule.lifecycleActivity
                edit.schedule.startActivity(
                    activity?.let {
                        createIntent(
                            it, SchedulePostActivity::class.java,
                            "argProject" to updatedProject.toJson(),
                            "item" to edit.thisEdit.toJson(),
                            "DATE" to date,
                            "DUPLICATING" to edit.duplicate
                        )
                    }
                )
            }
        }
    }
}
