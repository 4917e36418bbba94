package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.model.Project
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.getObject
import com.dorderio.menus.R
import com.google.gson.reflect.TypeToken
import org.json.JSONArray
import pages.Page
import web.callEditor

/**
 * The editor's page order pull-out: the pages of the design (argProject) in order, the current one
 * (argEditorCurrentPage, 1-based) marked. A tap opens the page in the editor; a long press picks a
 * page up and the next tap puts it there, and the new order is sent to the page ("pages.order":
 * the page ids).
 */
class PullOutPageOrder : ScreenFragment() {
    override val screen = Screen.PULL_OUT_PAGE_ORDER

    private val pages = ArrayList<Page>()
    private var current = 1
    /** The page picked up to be moved, or -1. */
    private var moving = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.getObject("argProject", object : TypeToken<Project>() {})?.let { pages += it.pages }
        current = arguments?.getInt("argEditorCurrentPage", 1) ?: 1
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).apply {
            id = R.id.rv
            layoutManager = LinearLayoutManager(context)
            adapter = Adapter()
        }

    private val editor: DesignEditorActivity? get() = activity as? DesignEditorActivity

    /** Moves the page at [from] to [to] and sends the new order to the editor. */
    fun move(from: Int, to: Int) {
        if (from !in pages.indices || to !in pages.indices || from == to) return
        pages.add(to, pages.removeAt(from))
        val c = current - 1
        current = when {
            c == from -> to
            from < c && to >= c -> c - 1
            from > c && to <= c -> c + 1
            else -> c
        } + 1
        (view as? RecyclerView)?.adapter?.notifyItemMoved(from, to)
        editor?.webView?.callEditor("pages.order", JSONArray(pages.map { it.id }).toString())
    }

    /** Opens page [position] (0-based) in the editor. */
    fun open(position: Int) {
        current = position + 1
        (view as? RecyclerView)?.adapter?.notifyDataSetChanged()
        editor?.webView?.callEditor("page", current.toString())
    }

    private inner class Holder(v: View) : RecyclerView.ViewHolder(v) {
        val title: TextView = v.findViewById(R.id.tvPage)
        val selected: ImageView = v.findViewById(R.id.ivSelected)
    }

    private inner class Adapter : RecyclerView.Adapter<Holder>() {
        override fun getItemCount() = pages.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_page_order, parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.title.text = (position + 1).toString()
            holder.selected.visibility = if (position + 1 == current) View.VISIBLE else View.INVISIBLE
            holder.itemView.alpha = if (position == moving) 0.5f else 1f
            holder.itemView.setOnClickListener {
                val at = holder.bindingAdapterPosition
                if (moving >= 0) { val from = moving; moving = -1; move(from, at); notifyDataSetChanged() } else open(at)
            }
            holder.itemView.setOnLongClickListener { moving = holder.bindingAdapterPosition; notifyDataSetChanged(); true }
        }
    }
}
