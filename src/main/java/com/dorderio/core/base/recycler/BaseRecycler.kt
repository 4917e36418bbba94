package com.dorderio.core.base.recycler

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch

/**
 * A [Recycler] that keeps its own items for a RecyclerView inside a larger screen (see
 * ActivityNestedRecycler and FragmentNestedRecycler). The items come from [getActions];
 * [initialize] wires the RecyclerView and shows them, placeholders first when there are any.
 */
abstract class BaseRecycler<T>(final override val recyclerView: RecyclerView) : Recycler<T> {

    final override val items: MutableList<T> = mutableListOf()
    override var smoothScroller: RecyclerView.SmoothScroller = LinearSmoothScroller(recyclerView.context)
    override var spanSizeLookup: GridLayoutManager.SpanSizeLookup? = null
    override var scrollListener: RecyclerView.OnScrollListener? = null
    override var isLoadingData = false
    override var isRefreshPending = false
    override var position = RecyclerView.NO_POSITION
    override var pendingPosition = -1

    override val activity: Activity? get() = contextActivity
    abstract override val contextActivity: Activity?

    /** Whether the first load also asks the network (off for lists built from local data). */
    open val doInitialRefreshFromNetwork: Boolean = true

    /** The items of this list. */
    open fun getActions(): List<T> = emptyList()

    /** Layout of a row of [viewType]. */
    open fun getLayoutId(viewType: Int): Int = super.getItemLayoutId(viewType)

    override fun getItemLayoutId(viewType: Int): Int = getLayoutId(viewType)

    /** Holder of a placeholder row. */
    open fun createPlaceholderViewHolder(v: View, viewType: Int): RecyclerViewHolder<T> = RecyclerViewHolder(this, v)

    override fun cacheItems(): List<T>? = getActions()

    /** Wires the RecyclerView and loads the items. */
    fun initialize() {
        setupRecycler()
        if (doInitialRefreshFromNetwork) onInitialRefresh()
    }

    /** Runs once the list is set up, when its first load also asks the network. */
    open fun onInitialRefresh() {}

    override fun refresh() {
        isRefreshPending = false
        recyclerUiScope.launch { setItemsWithPlaceholders() }
    }
}
