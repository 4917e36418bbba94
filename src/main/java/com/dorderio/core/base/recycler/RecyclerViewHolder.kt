package com.dorderio.core.base.recycler

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A row of a [Recycler]'s list. Clicks and long clicks on an item's row go to the recycler with the
 * row's data position; [bind] shows an item. A holder that hosts a nested recycler is handed it
 * through [setRecycler].
 */
open class RecyclerViewHolder<T>(recycler: Recycler<T>?, itemView: View, val fullSpan: Boolean = false) : RecyclerView.ViewHolder(itemView) {

    constructor(itemView: View) : this(null, itemView, false)

    var recycler: Recycler<T>? = recycler
        private set

    /** A recycler nested in this row, if any. */
    var nestedRecycler: Recycler<*>? = null
        private set

    /** Data position of the item bound last; -1 before the first bind. */
    var boundPosition = -1
        private set

    init {
        itemView.setOnClickListener { v -> dataPosition()?.let { this.recycler?.onItemClick(v, it) } }
        itemView.setOnLongClickListener { v ->
            val position = dataPosition() ?: return@setOnLongClickListener false
            this.recycler?.onItemLongClick(v, position)
            true
        }
    }

    /** The row's data position; null for a leading row (a header), whose own views take its taps. */
    fun dataPosition(): Int? {
        val adapterPosition = bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: return null
        return (recycler?.getDataPosition(adapterPosition) ?: adapterPosition).takeIf { it >= 0 }
    }

    /** Data position of the bound item. */
    val itemPosition: Int get() = boundPosition

    fun setRecycler(recycler: Recycler<*>) {
        nestedRecycler = recycler
    }

    internal fun attach(recycler: Recycler<T>) {
        if (this.recycler == null) this.recycler = recycler
    }

    /** Shows [item] at data position [position]. */
    open fun bind(position: Int, item: T) {}

    internal fun bindItem(position: Int, item: T) {
        boundPosition = position
        bind(position, item)
        updateVisibility(position)
    }

    /** Shows or hides the row's parts for data position [position]; runs after each bind. */
    open fun updateVisibility(position: Int) {}

    /** Runs [action] unless the holder has been rebound to another position meanwhile. */
    fun whenBound(position: Int, action: () -> Unit) {
        if (boundPosition == position) action()
    }

    /** Called when the row is recycled. */
    open fun clear() {}
}
