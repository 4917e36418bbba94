/*
 * Applies the server reply to granting a team member a project permission. On success the parsed
 * permission joins the project and the project is re-cached. Otherwise the member's checkbox is
 * unchecked again and the user sees a connection toast or a dialog leading to contact support.
 */
package com.dorderio.app.fragments

import com.dorderio.app.Logger
import com.dorderio.app.model.Project
import com.dorderio.app.model.ProjectPermission
import com.dorderio.app.model.TeamMember
import com.dorderio.app.model.cacheProject
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.isNoConnectionError
import com.dorderio.app.utilities.contactSupport
import com.dorderio.app.utilities.showDialogWithRetry
import com.dorderio.core.base.gson
import com.dorderio.core.base.gsonPlain
import com.dorderio.core.util.logException
import com.dorderio.core.util.toJsonString
import com.dorderio.core.util.toast
import com.dorderio.menus.R
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.util.concurrent.CancellationException
import org.json.JSONObject

suspend fun Team.addPermission(project: Project, holder: Team.ViewHolder, item: TeamMember, response: ApiResponse<JSONObject>) {
    val permission: ProjectPermission? = response.data?.toString()?.let { json ->
        val type = object : TypeToken<ProjectPermission>() {}.type
        try {
            gson.fromJson<ProjectPermission>(json, type)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Only duplicate-key syntax errors get a second try: the JSON is read as a JsonObject,
            // written back out and parsed again with gsonPlain. Every other error is logged and
            // yields null, as does a null body.
            if (e is JsonSyntaxException && e.message.orEmpty().contains("duplicate key")) {
                Logger.w("Duplicate JSON key, falling back to remove duplicates and retry", e)
                try {
                    gson.fromJson(json, object : TypeToken<JsonObject>() {})?.toJsonString()?.let {
                        gsonPlain.fromJson<ProjectPermission>(it, type)
                    }
                } catch (e1: CancellationException) {
                    throw e1
                } catch (e1: Throwable) {
                    logException(Exception("$type cannot be deserialized from $json", e1))
                    null
                }
            } else {
                logException(Exception("$type cannot be deserialized from $json", e))
                null
            }
        }
    }

    if (permission != null) {
        // If permissions is null nothing is added, but the project is still cached.
        project.permissions?.add(permission)
        cacheProject(holder.recycler?.activity, project)
    } else {
        val index = items.indexOf(item)
        val firstVisible = holder.recycler?.recyclerView
        // The row is found again by adapter position. The cast gives null when no holder is bound
        // there, and then the checkbox is left alone.
        val firstVisibleHolder = firstVisible?.findViewHolderForAdapterPosition(toAdapterPosition(index)) as? Team.ViewHolder

        firstVisibleHolder?.checkBox()?.isChecked = false

        if (response.code.isNoConnectionError)
            holder.recycler?.fragment?.toast(R.string.please_check_your_connection)
        else
            holder.recycler?.activity?.showDialogWithRetry {
                // A failure with code 500, for example, sends reason team_sharing_add_500 along
                // with the raw response data.
                holder.recycler?.activity?.contactSupport { joData ->
                    joData.put("reason", "team_sharing_add_${response.code}").put("http_result", response.data)
                }
            }
    }
}
