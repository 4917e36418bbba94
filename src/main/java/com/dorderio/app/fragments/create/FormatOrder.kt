/*
 * A one-column (or subclass-chosen) grid of format rows: a custom-size marker, the format groups
 * and the formats of whichever group is open. Subclasses give the first rows through loadItems;
 * selectItem and deselectItem rebuild the rows from the groups last recorded by processItems, so
 * with none recorded they show only the custom-size row. The inner Adapter reads items directly,
 * and the RecyclerView is held only from onCreateView to onDestroyView, so show outside that span
 * changes items without a redraw.
 */
package com.dorderio.app.fragments.create

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.model.LayoutFormat
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.menus.R
import formats.FormatGroup

/**
 * A list of format groups: at the root it lists the groups; tapping one ([selectItem]) lists its
 * formats under it. Rows of view type -1 are a custom-size row, [filterViewType] a unit filter.
 */
abstract class FormatOrder : ScreenFragment() {

    /** The row that edits a custom size (view type -1). */
    object CustomSize

    private var groups: List<FormatGroup> = emptyList()
    private var expandAll = false

    /** The rows shown. */
    val items = mutableListOf<Any>()

    /** The expanded group's row, -1 at the root. */
    var selectedIndex = -1
        private set

    private var recyclerView: RecyclerView? = null

    open val filterViewType: Int get() = 0

    abstract fun loadItems(): List<Any>

    open fun getItemLayout(viewType: Int): Int = R.layout.item_format_leaf

    open fun getSpanCount(): Int = 1

    open fun onItemClick(v: View, index: Int) {}

    open fun onItemLongClick(v: View, index: Int) {}

    open fun createHolder(v: View, viewType: Int): ViewHolder = ViewHolder(v)

    fun isRootLevel() = selectedIndex < 0

    /** The rows of these groups: the custom-size row, then each group and (when expanded) its formats. */
    fun List<FormatGroup>.processItems(expandAll: Boolean): List<Any> {
        groups = this
        this@FormatOrder.expandAll = expandAll
        // Starts with every group closed, unless expandAll opens them all.
        return rows(null)
    }

    private fun rows(open: FormatGroup?): List<Any> = buildList {
        add(CustomSize)
        for (g in groups) {
            add(g)
            // Compared by identity; under expandAll every group is already open, so selecting only
            // moves selectedIndex.
            if (expandAll || g === open) addAll(g.items)
        }
    }

    fun selectItem(index: Int) {
        // A tap on the custom-size row or on a format row leaves the list unchanged.
        val group = items.getOrNull(index) as? FormatGroup ?: return
        show(rows(group))
        // Looked up after the rebuild because the group's row can move: from [CustomSize, A, a1,
        // a2, B], selecting B (row 4) gives [CustomSize, A, B, b1...] with B at row 2.
        selectedIndex = items.indexOf(group)
    }

    fun deselectItem(index: Int) {
        selectedIndex = -1
        // Every group closes again, or all stay open under expandAll.
        show(rows(null))
    }

    private fun show(rows: List<Any>) {
        items.clear()
        items.addAll(rows)
        recyclerView?.adapter?.notifyDataSetChanged()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).also { rv ->
            rv.id = R.id.rv
            recyclerView = rv
            // GridLayoutManager needs a span count of at least 1, so a zero or negative override
            // still gives one column.
            rv.layoutManager = GridLayoutManager(inflater.context, getSpanCount().coerceAtLeast(1))
            rv.adapter = Adapter()
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        show(loadItems())
    }

    override fun onDestroyView() {
        recyclerView = null
        super.onDestroyView()
    }

    /** A row; group and format rows show their title in R.id.tvName. */
    open inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        open fun bind(item: Any) {
            val title = when (item) {
                is FormatGroup -> item.title
                is LayoutFormat -> item.title
                else -> null
            }
            // Without a tvName TextView the row view itself is used when it is a TextView;
            // custom-size and other rows keep their layout's text.
            if (title != null) (itemView.findViewById<View>(R.id.tvName) as? TextView ?: itemView as? TextView)?.text = title
        }
    }

    private inner class Adapter : RecyclerView.Adapter<ViewHolder>() {
        override fun getItemCount() = items.size
        override fun getItemViewType(position: Int) = when (items[position]) {
            // View types are -1 for the custom-size row, 1 for groups and 0 for everything else;
            // getItemLayout and createHolder receive these.
            CustomSize -> -1
            is FormatGroup -> 1
            else -> 0
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            createHolder(LayoutInflater.from(parent.context).inflate(getItemLayout(viewType), parent, false), viewType)
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(items[position])
            // adapterPosition is -1 while a row is being removed or changed, so such taps are
            // dropped; the long click is always reported as handled.
            holder.itemView.setOnClickListener { v -> holder.adapterPosition.takeIf { it >= 0 }?.let { onItemClick(v, it) } }
            holder.itemView.setOnLongClickListener { v -> holder.adapterPosition.takeIf { it >= 0 }?.let { onItemLongClick(v, it) }; true }
        }
    }
}
