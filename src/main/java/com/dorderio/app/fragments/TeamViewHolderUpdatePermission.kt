/*
 * Applies the server reply to removing a team member's project permission. On success the
 * permission leaves the project and the project is re-cached. Otherwise the row's checkbox is
 * checked again and the user sees a connection toast or a dialog leading to contact support.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.Project
import com.dorderio.app.model.ProjectPermission
import com.dorderio.app.model.TeamMember
import com.dorderio.app.model.cacheProject
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.isNoConnectionError
import com.dorderio.app.utilities.contactSupport
import com.dorderio.app.utilities.showDialogWithRetry
import com.dorderio.core.util.toast
import com.dorderio.menus.R
import org.json.JSONObject

suspend fun Team.updatePermission(project: Project, existingPermission: ProjectPermission, holder: Team.ViewHolder, item: TeamMember, response: ApiResponse<JSONObject>) {
    // A 404 is handled like 204, so the local permission is dropped even when the server reports
    // it as not found.
    if (response.code == 204 || response.code == 404) {
        project.permissions?.remove(existingPermission)
        cacheProject(holder.recycler?.activity, project)
    } else {
        val index = items.indexOf(item)
        val firstVisible = holder.recycler?.recyclerView
        val firstVisibleHolder = firstVisible?.findViewHolderForAdapterPosition(toAdapterPosition(index)) as? Team.ViewHolder

        // Restores the checked state because the removal did not take effect.
        firstVisibleHolder?.checkBox()?.isChecked = true

        if (response.code.isNoConnectionError)
            holder.recycler?.fragment?.toast(R.string.please_check_your_connection)
        else
            holder.recycler?.activity?.showDialogWithRetry {
                holder.recycler?.activity?.contactSupport { joData ->
                    joData.put("reason", "team_sharing_remove_${response.code}").put("http_result", response.data)
                }
            }
    }
}
