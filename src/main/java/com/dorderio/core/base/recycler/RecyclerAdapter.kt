package com.dorderio.core.base.recycler

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.menus.R

/**
 * The adapter of a [Recycler]: one row per item, then the footer items, or a single empty row
 * when there are no items and the empty state is shown. Row views come from the recycler's
 * getItemLayoutId and holders from its createViewHolder.
 */
open class RecyclerAdapter<T>(val recycler: Recycler<T>) : RecyclerView.Adapter<RecyclerViewHolder<T>>() {

    private val showsEmptyRow: Boolean
        get() = recycler.items.isEmpty() && recycler.getFooterItems().isEmpty() && !recycler.isLoadingData && recycler.emptyMessage.isNotEmpty()

    override fun getItemCount(): Int =
        if (showsEmptyRow) 1 else recycler.getAdapterPosition(recycler.items.size)

    override fun getItemViewType(position: Int): Int {
        if (showsEmptyRow) return recycler.emptyViewType
        val data = recycler.getDataPosition(position)
        return when {
            // Leading rows (headers) take the type the host gives each of them.
            data < 0 -> recycler.spanOffset(position)
            else -> recycler.getItemViewType(data)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder<T> {
        val layout = if (viewType == recycler.emptyViewType) recycler.emptyLayoutResId else recycler.getItemLayoutId(viewType)
        val view = recycler.inflater.inflate(layout, parent, false)
        if (viewType == recycler.emptyViewType && !recycler.isHorizontal)
            view.layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
        val holder = recycler.createViewHolder(view, viewType)
        holder.attach(recycler)
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerViewHolder<T>, position: Int) {
        if (showsEmptyRow) {
            holder.itemView.findViewById<TextView>(R.id.tvEmpty)?.text = recycler.emptyMessage
            return
        }
        val data = recycler.getDataPosition(position)
        val items = recycler.items
        when {
            data < 0 -> holder.updateVisibility(position)
            data in items.indices -> {
                holder.bindItem(data, items[data])
                recycler.onItemViewAttached(holder.itemView, data)
                // The installed ViewStateSetter shows which rows are selected.
                com.dorderio.core.base.Config.viewStateSetter?.setViewActivated(holder.itemView, recycler.isItemSelected(data))
            }
        }
    }

    override fun onViewRecycled(holder: RecyclerViewHolder<T>) = holder.clear()
}

/** Handles the list's row gestures for its recycler (drag and swipe are off unless enabled). */
open class RecyclerController<T>(val recycler: Recycler<T>) {
    val isDragEnabled: Boolean get() = recycler.isDragEnabled
}

/** A row that shows the list's empty-state text in tvEmpty. */
interface EmptyStateHandler {
    val tvEmpty: TextView

    fun bindEmptyView() = updateEmptyText()

    fun updateEmptyText() {}

    fun clear()

    fun bindEmptyView(position: Int) = bindEmptyView()
}
