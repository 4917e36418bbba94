package com.dorderio.app.fragments

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Project
import com.dorderio.app.model.TeamMember
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.activeCompanyIdBase
import com.dorderio.app.utilities.toJsonBody
import com.dorderio.app.utilities.updateCompanies
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.gson
import com.dorderio.core.fragment.RecyclerFragment
import com.dorderio.menus.R
import config.ApiEndpoint
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Shares a design ("argProject") with the team, in the design's settings: one row per member,
 * ticked when the member holds a permission on it. Ticking adds a design permission, unticking
 * removes it; a tap on the row offers the member's options.
 */
class Team : RecyclerFragment<TeamMember>() {
    val project: Project? by lazy { arguments?.getString("argProject")?.let { gson.fromJson(it, Project::class.java) } }

    override val toolbarActivity: ToolbarActivity? get() = toolbarActivity()

    fun toAdapterPosition(index: Int): Int = recycler?.getAdapterPosition(index) ?: index

    override fun getItems(): List<TeamMember> = Cache.teamMembers.values.flatten().filter { it.userId != null }

    override fun getItemLayoutId(viewType: Int) = R.layout.item_user

    override fun createViewHolder(v: View, viewType: Int) = ViewHolder(v)

    /** The members of the user's company and its shared workspaces, as the server lists them. */
    override fun fetchItems() {
        reloadItems()
        context?.updateCompanies { _, _, _ -> reloadItems() }
    }

    override fun onItemClick(v: View, position: Int) = TeamViewHolderOptions(this)(position)

    private fun permissionsUrl(project: Project) = "brand/companies/%s/designs/%d/permissions".format(activeCompanyIdBase, project.designId)

    inner class ViewHolder(v: View) : RecyclerFragment<TeamMember>.ViewHolder(v) {
        fun checkBox(): CheckBox? = itemView.findViewById(R.id.cbShared)

        override fun bind(position: Int, item: TeamMember) {
            itemView.findViewById<TextView>(R.id.tvName)?.text = item.name ?: item.email
            itemView.findViewById<TextView>(R.id.tvEmail)?.text = item.email
            val project = project ?: return
            checkBox()?.setOnCheckedChangeListener(null)
            checkBox()?.isChecked = item.permissionFor(project) != null
            checkBox()?.setOnCheckedChangeListener { _, checked -> toggle(project, item, checked) }
        }

        private fun toggle(project: Project, item: TeamMember, checked: Boolean) {
            val existing = item.permissionFor(project)
            // A box set to what the server already holds (a failed change put back) sends nothing.
            if (checked == (existing != null)) return
            val endpoint = if (checked) permissionsUrl(project) else permissionsUrl(project) + "/" + existing?.id
            FirestarterK<JSONObject>(context, endpoint,
                if (checked) JSONObject().put("user", item.userId).put("permission", "edit").toJsonBody() else null,
                ApiEndpoint.url(), method = if (checked) MethodType.POST else MethodType.DELETE,
                cb = { response: ApiResponse<JSONObject> ->
                    lifecycleScope.launch {
                        if (checked) addPermission(project, this@ViewHolder, item, response)
                        else if (existing != null) updatePermission(project, existing, this@ViewHolder, item, response)
                    }
                })
        }
    }
}
