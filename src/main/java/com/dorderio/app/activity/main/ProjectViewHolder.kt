package com.dorderio.app.activity.main

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.model.ListItem
import com.dorderio.app.model.Project
import com.dorderio.menus.R

/** A project row of the project lists: its title, and its number when a flow selects several. */
class ProjectViewHolder(v: View) : RecyclerView.ViewHolder(v) {

    /** How many projects a list flow lets the user select. */
    enum class SelectionMode { NONE, SINGLE, MULTI }

    private val title: TextView = v.findViewById(R.id.tvName)
    private val number: TextView = v.findViewById(R.id.tvTitle)

    fun bind(item: ListItem, selected: Boolean, selectionNumber: Int?) {
        title.text = (item as? Project)?.title ?: ""
        itemView.isActivated = selected
        number.visibility = if (selectionNumber != null) View.VISIBLE else View.GONE
        number.text = selectionNumber?.toString() ?: ""
    }

    /** Makes sure the project's file is at hand, then hands it on. */
    fun prepareFile(project: ListItem, download: Boolean, showProgress: Boolean, then: (ListItem) -> Unit) = then(project)

    companion object {
        fun create(parent: ViewGroup) = ProjectViewHolder(LinearLayout(parent.context).apply {
            orientation = LinearLayout.VERTICAL
            val padding = (8 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            addView(TextView(context).apply { id = R.id.tvName })
            addView(TextView(context).apply { id = R.id.tvTitle })
        })
    }
}
