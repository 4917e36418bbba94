/*
 * Shows the cached formats as one flat, non-paginated list in which each top-level format is
 * followed by its direct children, optionally narrowed by AppConfig.allowedFormatIds. Rows that
 * have children use the root placeholder layout and all other rows use the leaf layout. Tapping a
 * LayoutFormat row opens the generated-templates screen with that item passed as JSON. View
 * lookups by id are cached in a map that is emptied when the view is destroyed.
 */
package com.dorderio.app.fragments

import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.dorderio.core.util.withArgs
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Incentive
import com.dorderio.app.utilities.isGeneratePostFromUrl
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.app.fragments.PaginatedRecyclerScreenFragment as RecyclerFragment
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.toJson
import com.dorderio.core.view.ImageView
import com.dorderio.menus.R
import config.AppConfig
import com.dorderio.core.util.toolbarActivity
import formats.Format
import com.dorderio.app.model.LayoutFormat
import com.dorderio.menus.R.id as ViewIds
import com.dorderio.core.base.dimenPx as dimen
import com.dorderio.core.base.formatString as string

class Placeholders : RecyclerFragment<Format>() {

    override val screen = Screen.PLACEHOLDERS

    override val layoutId = R.layout.fragment_placeholders

    override fun getItemLayoutId(viewType: Int): Int =
        if (viewType == 1) R.layout.item_format_root_placeholders else R.layout.item_format_leaf

    override val isPaginated: Boolean
        get() = false

    override fun getCache(): List<Format> {
        val items = mutableListOf<Format>()

        // Filtering applies only when an allow-list is configured and isGeneratePostFromUrl is
        // false; otherwise every cached format and all its children are listed. Only one level of
        // children is flattened.
        if (AppConfig.allowedFormatIds != null && !isGeneratePostFromUrl) {
            // Keep formats that are allowed themselves or have at least one allowed child
            Cache.formats.asSequence().filter { format ->
                AppConfig.allowedFormatIds!!.contains(format.id) || format.children.any {
                    AppConfig.allowedFormatIds!!.contains(it.id)
                }
            }.forEach { format ->
                items += format

                // An allowed parent brings all its children. A parent kept only for its children
                // brings just the allowed ones: with children A (allowed) and B (not allowed), the
                // list gets the parent, then A.
                items += (if (!AppConfig.allowedFormatIds!!.contains(format.id)) format.children.filter {
                    AppConfig.allowedFormatIds!!.contains(it.id)
                } else format.children)
            }
        } else {
            Cache.formats.asSequence().forEach { format ->
                items += format

                items += format.children
            }
        }

        return items
    }

    private var views: HashMap<Int, View?>? = null

    override fun onViewCreated(savedInstanceState: Bundle?) {
        initRecycler(savedInstanceState)

        if (shouldSetupPaging)
            setupPaging()

        (getViewById(ViewIds.rlContent) as RelativeLayout).run {
            // The content area is 1.5 times the tab layout height; for example, 48 px becomes 72
            // px.
            layoutParams.height = dimen(R.dimen.tab_layout_height) * 3 / 2
        }

        (getViewById(ViewIds.bSettings) as ImageView).setOnClickListener {

            val incentive = Incentive.current()

            // While the current incentive is SETUP, the button launches it instead of opening the
            // settings page. With no toolbar activity the click does nothing.
            if (incentive == Incentive.SETUP) {
                val activity = toolbarActivity() ?: return@setOnClickListener
                incentive.launch(activity)
            } else {
                toolbarActivity()?.open(listOf(AppConfig.settingsPage))
            }
        }

        loadItems(1)

        loadItems(2)
    }

    inner class PlaceholderViewHolder(view: View) : ViewHolder(view, true) {
        val nameView: TextView = view.findViewById(R.id.tvName)

        override fun bind(position: Int, item: Format) {
            // An unnamed LayoutFormat shows only its dimensions; a named one combines name and
            // dimensions through the s1_s2_in_brackets format. Other formats show just the name.
            nameView.text = if (item is LayoutFormat) {
                if (item.name.isEmpty()) {
                    item.dimensions
                } else {
                    string(R.string.s1_s2_in_brackets, item.name, item.dimensions)
                }
            } else
                item.name
        }
    }

    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<Format> = PlaceholderViewHolder(v)

    override val screenType get() = screen

    /**
     * Type 1 marks rows with children, type 2 all others; getItemLayoutId maps these to the root
     * and leaf layouts.
     */
    override fun getItemViewType(position: Int) = if (hVisibleList[position].children.isNotEmpty()) 1 else 2

    override fun refresh() {
        reload()
    }

    override fun onItemClick(v: View, position: Int) {
        (hVisibleList[position] as? LayoutFormat)?.let { item ->
            toolbarActivity()?.let { activity ->
                val fragment = Screen.GENERATED_TEMPLATES.create()
                // The item travels as JSON under the "argLayoutFormat" key. Rows that are not
                // LayoutFormat ignore clicks.
                fragment.withArgs(Pair("argLayoutFormat", toJson(item)))
                activity.replaceScreen(fragment, R.id.container, Transition.OPEN, true, true)
            }
        }
    }

    override fun getRecyclerContainer(): View? = getViewById(ViewIds.rlContent) as RelativeLayout?

    override fun clearViews() {
        // Emptying the cache after the view is destroyed keeps getViewById from returning views of
        // a discarded hierarchy.
        views?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        clearViews()
    }

    /**
     * Ids that resolve to null are stored as null and looked up again on the next call. Without a
     * fragment view the call returns null and caches nothing.
     */
    override fun getViewById(id: Int): View? {
        if (views == null)
            views = HashMap()

        var view = views!![id]

        if (view == null) {
            val root = this.view ?: return null
            view = root.findViewById(id)
            views!![id] = view
        }

        return view
    }
}
