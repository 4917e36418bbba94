/*
 * Opens the post-scheduling activity for one page of a project from the UserProjects screen,
 * passing the project as JSON, the page index and the screen's scheduleDate, with request code
 * 6003 identifying the result.
 */
package com.dorderio.app.fragments

import com.dorderio.app.activity.main.SchedulePostActivity
import com.dorderio.app.model.Project
import com.dorderio.core.util.toJson
import com.dorderio.core.util.createIntent

internal class ScheduleLauncher(
    private val projects: UserProjects,
    private val project: Project,
    private val page: Int
) : () -> Unit {

    override fun invoke() {
        val activity = projects.lifecycleActivity
        projects.startActivityForResult(
            activity?.let {
                createIntent(
                    it, SchedulePostActivity::class.java,
                    "argProject" to project.toJson(),
                    "index" to page,
                    "DATE" to projects.scheduleDate
                )
            },
            6003
        )
    }
}
