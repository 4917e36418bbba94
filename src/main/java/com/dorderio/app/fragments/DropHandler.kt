/*
 * Handles the server reply to moving a project item from the cached list under dataKey to the one
 * under newDataKey. On status 200 it removes the item from the source list, inserts it into the
 * destination list in updatedAt order and saves that list, then updates the UserProjects screen
 * and posts a cmdUpdateProjects event; any other status shows an error and hides progress.
 */
package com.dorderio.app.fragments

import android.view.View
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.model.removeProject
import com.dorderio.app.model.saveProjects
import com.dorderio.app.utilities.toastError
import com.dorderio.core.util.toast
import com.dorderio.menus.R
import entities.ProjectItem
import com.dorderio.app.network.AnyApiResponse as ApiResponse

internal class DropHandler(
    private val userProjects: UserProjects,
    private val dataKey: String,
    private val item: ProjectItem,
    private val newDataKey: String
) : (ApiResponse) -> Unit {

    override fun invoke(result: ApiResponse) {
        if (result.statusCode == 200) {
            Cache.projects[dataKey]?.removeProject(dataKey, item as Project)

            Cache.projects[newDataKey]?.let { list ->
                @Suppress("UNCHECKED_CAST")
                list as MutableList<Project>

                // Insert before the first project with a greater value, otherwise append
                val i = list.indexOfFirst { it.updatedAt > (item as Project).updatedAt }
                // Example: destination updatedAt values 10, 20, 30 and an item at 25 give i = 2,
                // so it lands between 20 and 30; an item at 40 gives -1 and is appended.
                if (i > -1)
                    list.add(i, item as Project)
                else
                    list += item as Project

                newDataKey.saveProjects(list)
            }

            userProjects.toast(R.string.finished)

            // If the source list is on screen, the row is dropped directly; if the destination is
            // on screen, it is reloaded; otherwise only progress is hidden.
            if (dataKey == userProjects.currentDataKey()) {
                userProjects.remove(item)
                userProjects.setProgressVisibility(View.GONE)
            } else if (newDataKey == userProjects.currentDataKey()) {
                userProjects.refreshAdapter()
                userProjects.refresh()
            } else
                userProjects.setProgressVisibility(View.GONE)

            Event("cmdUpdateProjects", userProjects.hashCode()).send(0L)
        } else {
            userProjects.toastError()
            userProjects.setProgressVisibility(View.GONE)
        }
    }
}
