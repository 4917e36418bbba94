/*
 * Lists the members of every cached team as rows below two leading rows: an invite header and an
 * email invite form. Users can invite people by email, revoke pending invitations, and grant or
 * remove edit access to the project passed in the intent. For pro users, refreshFromNetwork
 * fetches companies and shared workspaces alongside the project's permissions, then calls
 * refreshData once both chains report. Rows are rebuilt from Cache.teamMembers. Every invite,
 * revoke or share ends by calling refreshFromNetwork again, so the list always comes back from the
 * server.
 */
package com.dorderio.app.activity.main

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView

import androidx.core.util.valueIterator

import config.ApiEndpoint

import com.dorderio.app.Dorderio
import com.dorderio.app.model.BrandKitField
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.model.updateCachedProject
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.runRequests
import com.dorderio.app.utilities.activeCompanyIdBase
import com.dorderio.app.utilities.isPro
import com.dorderio.app.utilities.languageCode
import com.dorderio.app.utilities.sharedWorkspaceIds
import com.dorderio.app.utilities.toJsonBody
import com.dorderio.app.utilities.updateCompanies
import com.dorderio.app.utilities.userCompanyId
import com.dorderio.app.utilities.userWorkspaces
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.alertDialog
import com.dorderio.core.util.cancelable
import com.dorderio.core.util.fromJson
import com.dorderio.core.util.getObject
import com.dorderio.core.util.onEditorAction
import com.dorderio.core.util.onTextChange
import com.dorderio.core.util.toJsonString
import com.dorderio.menus.R

import com.google.gson.reflect.TypeToken

import config.AppStrings

import json.PermissionListType

import kotlin.math.max

import org.json.JSONArray
import org.json.JSONObject

import com.dorderio.core.base.formatString as formattedString
import com.dorderio.core.base.pluralString
import com.dorderio.core.base.resString as stringRes

import com.dorderio.app.model.TeamMember

import com.dorderio.core.util.invalidateErrorOnce
import com.dorderio.core.util.isActive

class TeamActivity : RecyclerActivity<TeamMember>() {
    /**
     * Null when the intent carries no project; cmdUpdateProject events replace it.
     */
    private var project: Project? = null

    // Header rows use the invite header type, the rest the add user type
    override fun spanOffset(i: Int): Int = if (i <= 0 && getLeadingCount() != 1) -2 else TYPE_ADD_USER

    /**
     * Flattens the lists of every company key in Cache.teamMembers into one row list, so members
     * of all the user's teams appear together; an empty cache gives no rows.
     */
    override fun getFooterItems(): List<TeamMember> = Cache.teamMembers.valueIterator().asSequence().flatten().toList()

    /**
     * The view types here must match spanOffset and getItemLayoutId: -2 is the invite header,
     * TYPE_ADD_USER the invite form, and anything else a member row.
     */
    override fun createViewHolder(v: View, i: Int): RecyclerViewHolder<TeamMember> = when (i) {
        -2 -> InviteHeaderViewHolder(v)
        TYPE_ADD_USER -> AddUserViewHolder(v)
        else -> ViewHolder(v)
    }

    // 0 while the team is not loaded, 2 while more users can be invited, else 1
    override fun getLeadingCount(): Int =
        run {
            val companyId = userCompanyId
            // Non-pro users always get both leading rows without waiting for any team load.
            if (!isPro) return 2

            // A company id of 0 counts as loaded only when the user has no workspaces; a nonzero
            // id needs its member list in the cache.
            val loaded = companyId != null &&
                if (companyId != 0L) Cache.teamMembers[companyId] != null else userWorkspaces.isEmpty()

            if (!loaded) return 0

            // The !! holds because a nonzero id only reaches this line when its cached list
            // exists. Example: with a limit of 5, 3 members give 2 and 5 members give 1; company 0
            // always gives 1.
            return if (companyId != 0L && Cache.teamMembers[companyId!!]!!.size < maxTeamUsers) 2 else 1
        }

    override fun refreshFromNetwork() {
        if (!isPro)
            refreshData()
        else {
            // Three flags join two chains that run in parallel: companies followed by workspace
            // users, and the project permissions. Each callback sets its flag and calls
            // checkCompletion, so whichever finishes last ends the refresh.
            var sharedWorkspacesLoaded = false
            var workspaceUsersLoaded = false
            // Without a project the permissions step counts as done from the start, and its
            // request is never sent.
            var userPermissionsLoaded = project == null
            // Every failing step overwrites this value, so when several steps fail the status of
            // the last callback to run is the one reported.
            var lastErrorStatus: Int? = null

            fun checkCompletion() {
                // Acts only when all three steps have reported and only while isActive holds. A
                // recorded error ends the swipe refresh with that status instead of rebuilding the
                // rows.
                if (sharedWorkspacesLoaded && workspaceUsersLoaded && userPermissionsLoaded && isActive) {
                    if (lastErrorStatus != null)
                        onSwipeRefreshCompleted(lastErrorStatus!!)
                    else
                        refreshData()
                }
            }

            fun loadWorkspaceUsers(workspaceIds: List<Long>) {
                workspaceUsersLoaded = true
                checkCompletion()
            }

            if (!sharedWorkspacesLoaded) {
                updateCompanies(cancelIfActive = true) { success, status, _ ->
                    if (success) {
                        val workspaceIds = sharedWorkspaceIds
                        // A non-empty list of shared ids counts as loaded at once; otherwise
                        // companies are requested with activeCompanyIdBase as their parent before
                        // users are counted.
                        sharedWorkspacesLoaded = workspaceIds.isNotEmpty()

                        if (sharedWorkspacesLoaded)
                            loadWorkspaceUsers(workspaceIds)
                        else {
                            FirestarterK<Any?>(
                                this, "brand/companies",
                                JSONObject().put("parent_companies", JSONArray().put(activeCompanyIdBase)).toJsonBody(),
                                ApiEndpoint.url(),
                                cb = {
                                    sharedWorkspacesLoaded = true

                                    if (it.data != null)
                                        loadWorkspaceUsers(sharedWorkspaceIds)
                                    else {
                                        // Setting the users flag here lets completion depend only
                                        // on the permissions step.
                                        lastErrorStatus = it.status
                                        workspaceUsersLoaded = true
                                        checkCompletion()
                                    }
                                }
                            )
                        }
                    } else {
                        // A failed company update marks both company steps done, so the refresh
                        // ends as soon as the permissions step reports.
                        lastErrorStatus = status
                        sharedWorkspacesLoaded = true
                        workspaceUsersLoaded = true
                        checkCompletion()
                    }
                }
            }

            if (!userPermissionsLoaded) {
                FirestarterK<Any?>(
                    this@TeamActivity,
                    "brand/companies/%1\$s/designs/%2\$d/permissions".format(activeCompanyIdBase, project!!.designId),
                    env = ApiEndpoint.url(),
                    cb = { permissionsResult ->
                        val permissions = permissionsResult.data?.toString()?.fromJson(PermissionListType())

                        if (permissions != null) {
                            // The parsed permissions replace the project's own list and the cached
                            // project is updated to match; a parse failure records the status
                            // instead.
                            project?.permissions = permissions.toMutableList()
                            project?.let { updateCachedProject(it) }
                        } else
                            lastErrorStatus = permissionsResult.status

                        userPermissionsLoaded = true

                        checkCompletion()
                    }
                )
            }
        }
    }

    override fun onItemClick(v: View, i: Int) {
        val item = items[i]

        // Accepted members toggle their share checkbox, but only while it is enabled. Pending
        // invitations (with a status) open a dialog only when they belong to the user's own
        // company; any other row ignores the tap.
        if (item.isAccepted) {
            val sharedCheckBox = v.findViewById<View>(R.id.cbShared) as? CompoundButton
            if (sharedCheckBox != null && sharedCheckBox.isEnabled)
                sharedCheckBox.isChecked = !sharedCheckBox.isChecked
        } else if (item.status != null) {
            if (item.companyId == userCompanyId) {
                // The dialog title falls back from name to email to membership id.
                val label = item.name ?: item.email ?: item.membershipId.toString()

                alertDialog(label, stringRes(R.string.pending)) {
                    contactOption(formattedString(R.string.contact_s, label)) {
                        startActivity(Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", item.email, null)))
                    }

                    removeOption(R.string.remove) { revokeInvitation(item) }
                }.cancelable()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra leaves project null, which hides every share checkbox and skips the
        // permissions request.
        project = intent.extras?.getObject("argProject", object : TypeToken<Project>() {})
        setTitle(R.string.team_up)
    }

    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdUpdateProject" -> if (event.project == project) {
                project = event.project
                intent.putExtra("argProject", project?.toJsonString())
            }
            "cmdEditorCloseAndGo" -> finish()
            "cmdNotifyProUnlocked" -> if (isPro) refresh()
        }
    }

    override fun shouldRefreshFromNetwork(): Boolean {
        // Non-pro users never go to the network.
        if (!isPro) return false

        if (isEmptyList() || userCompanyId == null) return true

        // A shared workspace whose members are missing from the cache forces a reload.
        if (sharedWorkspaceIds.any { Cache.teamMembers[it] == null }) return true

        val project = project
        // A project whose permissions were never fetched also forces a reload.
        return project != null && project.permissions == null
    }

    override fun getItemLayoutId(viewType: Int): Int = when (viewType) {
        -2 -> R.layout.item_team_header
        TYPE_ADD_USER -> R.layout.item_team_add
        else -> R.layout.item_user
    }

    override fun usesPagination(): Boolean = false

    private fun revokeInvitation(item: TeamMember) {
        // When offline the request is not sent and nothing is shown.
        if (isOnline()) {
            FirestarterK<Any?>(
                this,
                "brand/companies/%1\$s/memberships/%2\$s".format(item.companyId, item.membershipId),
                env = ApiEndpoint.url(),
                method = MethodType.DELETE,
                // The members are reloaded from the server: the cached ones still hold the revoked invite.
                cb = { refreshFromNetwork() }
            )
        }
    }

    /**
     * Gives [member] a permission on [project] ([shared]) or removes theirs. The members and the
     * project's permissions are then reloaded, which caches the project.
     */
    private fun share(project: Project, member: TeamMember, shared: Boolean) {
        val url = "brand/companies/%1\$s/designs/%2\$d/permissions".format(activeCompanyIdBase, project.designId)
        // Both actions use the same permissions path. Sharing POSTs the member's user id with
        // "edit"; unsharing DELETEs the member's permission id appended to that path.
        FirestarterK<Any?>(
            this, if (shared) url else "$url/${member.permissionFor(project)?.id}",
            if (shared) JSONObject().put("user", member.userId).put("permission", "edit").toJsonBody() else null,
            ApiEndpoint.url(),
            method = if (shared) MethodType.POST else MethodType.DELETE,
            cb = { refreshFromNetwork() }
        )
    }

    inner class ViewHolder(v: View) : BaseHolder(v, false) {
        val sharedCheckBox: CompoundButton = itemView.findViewById(R.id.cbShared)
        val removeButton: View = itemView.findViewById(R.id.bRemove)
        val avatar: ImageView = itemView.findViewById(R.id.ivAvatar)
        val email: TextView = itemView.findViewById(R.id.tvEmail)
        val name: TextView = itemView.findViewById(R.id.tvName)
        val status: TextView = itemView.findViewById(R.id.tvStatus)

        init {
            // The project is read once, when the holder is created; if it is null the checkbox
            // stays hidden for this holder's whole life.
            val project = project

            if (project == null)
                sharedCheckBox.visibility = View.GONE
            else {
                // The isPressed check limits sharing to user touches, so the isChecked set in bind
                // does not send a request.
                sharedCheckBox.setOnCheckedChangeListener { button, checked ->
                    if (button.isPressed) share(project, items[getDataPosition(adapterPosition)], checked)
                }
            }

            // The row's position is resolved at click time because the holder is reused for other
            // rows.
            onClick(removeButton) { revokeInvitation(items[getDataPosition(adapterPosition)]) }
        }

        override fun bind(position: Int, item: TeamMember) {
            // Pending members get a disabled checkbox and email, a hidden name and a visible
            // status.
            val shouldConfigure = item.isAccepted

            sharedCheckBox.isEnabled = shouldConfigure
            email.isEnabled = shouldConfigure

            sharedCheckBox.isChecked = item.permissionFor(project) != null

            loadImage(item.avatarUrl, avatar, modify = { it.fit().centerCrop() })

            email.text = item.email

            name.text = item.name
            name.visibility = if (shouldConfigure) View.VISIBLE else View.GONE

            status.visibility = if (!shouldConfigure) View.VISIBLE else View.GONE
            // The remove button shows only for the user's own company, the same rule that
            // onItemClick applies to the pending dialog.
            removeButton.visibility = if (item.companyId == userCompanyId) View.VISIBLE else View.GONE
        }
    }

    inner class AddUserViewHolder(v: View) : MarginHolder(v) {
        val emailsLayout: View = itemView.findViewById(R.id.tilEmails)
        val emailsField: TextView = itemView.findViewById(R.id.etEmails)
        val inviteButton: View = itemView.findViewById(R.id.bInvite)
        val collaborateText: TextView = itemView.findViewById(R.id.tvCollaborate)
        val progressView: View = itemView.findViewById(R.id.progressMain)

        init {
            project?.let {
                collaborateText.text = formattedString(
                    R.string.choose_who_you_want_to_collaborate_with_on_s,
                    it.title
                )
            }

            emailsField.onTextChange { _, _, _, _ ->
                emailsField.invalidateErrorOnce()
            }

            emailsField.onEditorAction { inviteButton.callOnClick() }

            inviteButton.setOnClickListener {
                val selectedEmails = emailsField.text.toString()
                    .replace(",", ";").split(";").map { it.trim() }
                    .filter { it.isNotEmpty() }

                val companyId = userCompanyId

                // With no company or no address the tap does nothing and the progress view stays
                // hidden.
                if (companyId != null && selectedEmails.isNotEmpty()) {
                    progressView.visibility = View.VISIBLE
                    invite(companyId, JSONObject(), selectedEmails)
                }
            }
        }

        override fun updateVisibility(position: Int) {
            val companyId = userCompanyId
            // Non-pro users always see the form. Pro users lose it when the company is unknown or
            // 0, or when the team is full; for a nonzero id the !! requires its member list to be
            // cached.
            val hidden = isPro && (companyId == null || companyId == 0L || Cache.teamMembers[companyId]!!.size >= maxTeamUsers)
            emailsField.invalidateErrorOnce()
            emailsLayout.visibility = if (!hidden) View.VISIBLE else View.GONE
            inviteButton.visibility = if (!hidden) View.VISIBLE else View.GONE
            // The collaborate prompt needs both a project and at least one member row.
            collaborateText.visibility = if (project == null || getFooterItems().isEmpty()) View.GONE else View.VISIBLE
        }

        private fun invite(companyId: Long, permissions: JSONObject, emails: Collection<String>) {
            val locale = languageCode
            val url = "brand/companies/%s/memberships".format(companyId)

            // Invitees start without any of the granted permissions
            val inviteePermissions = JSONObject(permissions.toString())
            // The string round trip copies the object, so the caller's permissions stay unchanged.
            // Only keys whose value reads as true are overwritten; other keys keep their values.
            val keys = inviteePermissions.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                if (inviteePermissions.optBoolean(key))
                    inviteePermissions.put(key, false)
            }

            // One POST is built per email, each with the same membership URL and permissions, and
            // is_admin set to false.
            this@TeamActivity.runRequests(emails.map { email ->
                Triple(
                    url,
                    MethodType.POST,
                    JSONObject()
                        .put("is_admin", false)
                        .put("permissions", inviteePermissions)
                        .put("details", JSONArray().apply {
                            put(JSONObject().put("type", BrandKitField.EMAIL.key).put("content", email))

                            // The language entry is added only when languageCode is not null.
                            locale?.let {
                                put(JSONObject().put("type", "language_code").put("content", it))
                            }
                        })
                )
            }) {
                // INVISIBLE hides the spinner but keeps its space, so the form does not shift.
                progressView.visibility = View.INVISIBLE
                // The members are reloaded from the server, with the invitees.
                refreshFromNetwork()
            }
        }
    }

    inner class InviteHeaderViewHolder(v: View) : MarginHolder(v) {
        val inviteText: TextView = itemView.findViewById(R.id.tvInvite)

        init {
            // A missing config or missing key gives 0, and max raises that to 1. Example: absent
            // gives 1, 0 gives 1, 3 gives 3.
            val million = max(1, Dorderio.config?.optJSONObject("shutterstock")?.optInt("million_images_included_in_pro_plus") ?: 0)
            itemView.findViewById<TextView>(R.id.tvShutterstock).text =
                formattedString(R.string.share_access_to_d_million_shutterstock_images_and_vectors, million)
        }

        override fun updateVisibility(position: Int) {
            // The text is set on every update because maxTeamUsers is read live.
            inviteText.text = pluralString(R.plurals.p_invite_up_to_d_users, maxTeamUsers)
        }
    }

    companion object {
        /**
         * Must differ from -2, the invite header type that spanOffset and createViewHolder use as
         * a literal.
         */
        private const val TYPE_ADD_USER = 10

        /**
         * Reads AppStrings on every access, so a changed limit takes effect without restarting the
         * screen.
         */
        private val maxTeamUsers: Int
            get() = AppStrings.maxTeamUsers()
    }
}
