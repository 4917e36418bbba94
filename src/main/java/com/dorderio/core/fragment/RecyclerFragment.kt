package com.dorderio.core.fragment

import android.graphics.Point
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.core.base.recycler.FragmentNestedRecycler
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.menus.R
import com.squareup.picasso.RequestCreator
import com.google.android.material.snackbar.Snackbar

/**
 * A screen that is a list: its layout holds a RecyclerView (R.id.rv, inside an optional
 * SwipeRefreshLayout R.id.srl). The rows are [getItems]; a subclass gives the row layouts
 * ([getItemLayoutId]) and holders ([createViewHolder]) and handles clicks ([onItemClick]).
 * The list work is done by a [Recycler] bound to this fragment ([recycler]).
 */
abstract class RecyclerFragment<T> : ItemsScreenFragment<T>() {

    override val layoutId: Int get() = if (hasRefreshButton()) R.layout.fragment_list_with_refresh_button else R.layout.fragment_static_list

    /** The list's Recycler; exists while the view does. */
    var recycler: ListRecycler? = null
        private set

    val recyclerView: RecyclerView get() = getCachedView(R.id.rv) as RecyclerView

    /** The list as shown; subclasses holding their items elsewhere override [getItems]. */
    val recyclerItems: MutableList<T> get() = recycler?.items ?: pendingItems

    private val pendingItems = mutableListOf<T>()

    /** Whether the first load also asks the network. */
    open val doInitialRefreshFromNetwork: Boolean get() = true

    @Suppress("INAPPLICABLE_JVM_NAME") @get:JvmName("spanCountValue") // apart from subclasses' getSpanCount()
    open val spanCount: Int get() = 1

    /** The number of grid columns; [spanCount] unless a subclass works it out from the width. */
    open fun calculateColumnCount(): Int = spanCount

    /** Colours (ARGB ints) a colour list starts with; null for other lists. */
    open val colorList: List<Int>? get() = null

    /** Called when the list is shown with no rows. */
    open fun onEmpty() {}

    open fun isScrollable(): Boolean = true

    open fun isHeaderEnabled(): Boolean = false

    val windowSize: Point get() = resources.displayMetrics.let { Point(it.widthPixels, it.heightPixels) }

    /** Whether the layout wraps the list in a SwipeRefreshLayout (R.id.srl). */
    val useSwipeRefresh: Boolean get() = getCachedView(R.id.srl) != null

    fun setSwipeRefreshEnabled(enabled: Boolean = true) { getCachedView(R.id.srl)?.isEnabled = enabled }

    /** Drops every row matching [predicate]. */
    fun removeItems(predicate: (T) -> Boolean) {
        val rec = recycler
        if (rec == null) pendingItems.removeAll(predicate) else rec.removeAll(predicate)
    }

    @Suppress("UNCHECKED_CAST")
    override fun getItems(): List<T> = (this as? ComputedItems<T>)?.computedItems ?: recyclerItems

    open fun getItemLayoutId(viewType: Int): Int = getItemLayout(viewType)

    open fun getItemViewType(position: Int): Int = 0

    open fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<T> = onCreateViewHolder(v, viewType)

    open fun onItemClick(v: View, position: Int) {}

    open fun onItemLongClick(v: View, position: Int) {}

    open fun isItemSelected(position: Int): Boolean = false

    /** Whether [item]'s row takes the whole width of a grid. */
    open fun spansFullWidth(item: T): Boolean = false

    open fun hasRefreshButton(): Boolean = false

    open fun canRefresh(): Boolean = true

    open val emptyMessage: String get() = ""

    /** Fetches items from their source; the default shows [getItems] again. */
    open fun fetchItems() = reloadItems()

    open fun refreshFromNetwork() = fetchItems()

    /** Reloads the list (pull-to-refresh, refresh button). */
    open fun refresh() = requestItems(true)

    /** Shows [getItems] again. */
    fun reloadItems() {
        val rec = recycler ?: return
        getPageItems()?.let { onItemsLoaded(it) }
        val source = getItems()
        if (source !== rec.items) rec.setItems(source.toList()) else rec.notifyAdapterDataSetChanged()
        rec.setRefreshing(false)
        rec.updateEmptyView()
        if (source.isEmpty()) onEmpty()
    }

    /** Asks the list's source for its items again (the network for lists that fetch). */
    fun refreshItems() = requestItems(true)

    /** Shows what the list keeps of its items ([itemsFromCache]). */
    fun reloadFromCache() { setItems(itemsFromCache()); reloadItems() }

    fun stopRefresh() = setRefreshing(false)

    val Int.toAdapterPosition: Int get() = recycler?.getAdapterPosition(this) ?: this
    val Int.toItemPosition: Int get() = recycler?.getDataPosition(this) ?: this

    open fun setItems(items: Collection<T>?) {
        val rec = recycler
        if (rec == null) { pendingItems.clear(); pendingItems.addAll(items.orEmpty()) } else rec.setItems(items)
    }

    open fun addItems(items: Collection<T>) {
        val rec = recycler
        if (rec == null) pendingItems.addAll(items) else rec.addItems(rec.items.size, items)
    }

    /** Rebinds the row at adapter position [adapterPosition]. */
    fun notifyChanged(adapterPosition: Int) { recyclerView.adapter?.notifyItemChanged(adapterPosition) }

    /** Inserts [item] at list index [index]. */
    fun add(index: Int, item: T) {
        val rec = recycler
        if (rec == null) pendingItems.add(index, item) else rec.addItems(index, listOf(item))
    }

    fun notifyItemChanged(position: Int) = recycler?.notifyItemChanged(position) ?: Unit

    open fun setRefreshing(refreshing: Boolean) = recycler?.setRefreshing(refreshing) ?: Unit

    fun showProgress() { toolbarActivity()?.showProgress() }

    fun hideProgress() { toolbarActivity()?.hideProgress() }

    /** Shows [text] for [duration] (a Snackbar length) on this list, on a [color] background if given; [action] only dismisses it. */
    fun showSnackbar(text: CharSequence, duration: Int = Snackbar.LENGTH_SHORT, color: Int? = null, action: CharSequence? = null): Snackbar =
        Snackbar.make(requireView(), text, duration).also { sb ->
            color?.let { sb.view.setBackgroundColor(it) }
            action?.let { sb.setAction(it) { sb.dismiss() } }
            sb.show()
        }

    fun showSnackbarRes(textRes: Int, duration: Int = Snackbar.LENGTH_SHORT, color: Int? = null, actionRes: Int? = null): Snackbar =
        showSnackbar(getString(textRes), duration, color, actionRes?.let { getString(it) })

    /** Loads [url] into [target] for a row; [modification] adjusts the request. */
    fun loadImage(url: String?, target: ImageView, tag: Any? = null, modification: ((RequestCreator) -> Unit)? = null, onResult: ((Boolean) -> Unit)? = null) {
        val rec = recycler ?: return
        rec.loadItemImage(url, target, tag, modification?.let { m -> { _, creator -> m(creator) } }, onResult?.let { r -> { _, ok -> r(ok) } })
    }

    /** Wires the list; called from [onCreateView] unless a subclass calls it itself. */
    fun setUpRecycler(savedInstanceState: Bundle?) {
        if (recycler != null) return
        val rec = ListRecycler(recyclerView)
        recycler = rec
        rec.onCreateView(savedInstanceState)
        @Suppress("UNCHECKED_CAST")
        if (pendingItems.isEmpty()) colorList?.let { pendingItems.addAll(it as List<T>) }
        recyclerView.isNestedScrollingEnabled = isScrollable()
        if (pendingItems.isNotEmpty()) { rec.items.addAll(pendingItems); pendingItems.clear() }
        onPrepareRecycler()
        rec.setupRecycler()
        onPrepareContent()
        onRecyclerCreated(savedInstanceState)
    }

    /** The list is wired (see [setUpRecycler]). */
    open fun onRecyclerCreated(savedInstanceState: Bundle?) {}

    // Hooks of the scheduler lists (NetworkPicker, Schedule): plain defaults a subclass overrides.
    open val refreshOnCreate: Boolean get() = shouldRefreshOnCreate()
    open val headerEnabled: Boolean get() = isHeaderEnabled()
    open val toolbarActivity: com.dorderio.core.activity.ToolbarActivity? get() = toolbarActivity()
    open fun onCreateViewHolder(v: View, viewType: Int): RecyclerViewHolder<T> = ViewHolder(v)
    open fun getItemLayout(position: Int): Int = R.layout.item_empty
    /** Whether the rows are images or videos (shown as a grid of [thumbnails]). */
    open val isMediaType: Boolean get() = false
    /** The picture of each row, for lists that show thumbnails. */
    open val thumbnails: List<String> get() = emptyList()
    /** Called when a list has nothing to do on a request (no refresh). */
    open fun onNoOp() {}
    /** Runs once the list is wired. */
    open fun onPrepareContent() {}

    override fun onCreateView(savedInstanceState: Bundle?) = setUpRecycler(savedInstanceState)

    override fun onResume() {
        super.onResume()
        recycler?.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        recycler?.takeIf { view != null }?.onSaveInstanceState(outState)
    }

    override fun onDestroyView() {
        recycler?.resetRecycler(true)
        recycler?.let { pendingItems.clear(); pendingItems.addAll(it.items) }
        recycler = null
        super.onDestroyView()
    }

    // Hooks of the brand-kit style lists (BrandKitElements): plain defaults a subclass overrides.
    private val refreshedKeys = mutableSetOf<String>()
    private var fetched = false
    open fun screenTitle(): String? = activity?.title?.toString()
    open fun shouldRefreshOnCreate(): Boolean = doInitialRefreshFromNetwork
    open fun needsRefresh(dataKey: String): Boolean = dataKey !in refreshedKeys
    fun markRefreshed(dataKey: String) { refreshedKeys += dataKey; fetched = true }
    fun hasFetched(): Boolean = fetched
    open fun dataKey(): String = javaClass.name
    open fun requestItems(refresh: Boolean) = fetchItems()
    open fun itemsFromCache(): List<T> = emptyList()
    open fun usesPagination(): Boolean = false
    open fun paginationSupported(): Boolean = false
    fun recyclerView(): RecyclerView = recyclerView
    fun adapterItems(): List<T> = recyclerItems
    open fun spanCount(): Int = spanCount
    fun screenSize(): Point = windowSize
    open fun emptyMessage(): Int = 0
    open fun isEmpty(): Boolean = items.isEmpty()
    open fun hasEmptyView(): Boolean = true
    open fun isRefreshEnabled(): Boolean = canRefresh()
    open fun onRefresh() = refresh()
    open fun itemLayout(viewType: Int): Int = getItemLayoutId(viewType)
    open fun headerCount(): Int = 0
    /** The view type of leading row [index] (one of the [headerCount] rows) */
    open fun headerViewType(index: Int): Int = -2
    open fun animatesChanges(): Boolean = true
    open fun progressDelay(): Long = 0L
    open fun screenLayout(): Int = layoutId
    open fun usesTabs(): Boolean = false
    open fun searchEnabled(): Boolean = false
    open fun searchMenuItem(): android.view.MenuItem? = null
    fun parentScreenFragment(): ScreenFragment? = parentFragment as? ScreenFragment
    open fun onVisibilityChanged(visible: Boolean) {}
    open fun onSearchTextUpdated(text: String?) {}
    open fun submitTypeFor(item: Any?): com.dorderio.core.util.Search.Submit = com.dorderio.core.util.Search.Submit.QUERY
    open fun onMenuItemActionCollapse(item: android.view.MenuItem?): Boolean = true
    open fun onMenuItemActionExpand(item: android.view.MenuItem?): Boolean = true
    fun restoreSearchQuery(args: Bundle?, state: Bundle?) { (this as? com.dorderio.core.util.SearchListener)?.let { l -> (state?.getString("searchQuery") ?: args?.getString("search_query"))?.let { l.searchQuery = it } } }
    fun saveSearchQuery(outState: Bundle) { (this as? com.dorderio.core.util.SearchListener)?.let { outState.putString("searchQuery", it.searchQuery) } }
    open operator fun set(index: Int, item: T): T = recyclerItems.set(index, item).also { notifyItemChanged(index) }
    open fun remove(index: Int): T = recyclerItems.removeAt(index).also { recyclerView.adapter?.notifyDataSetChanged() }
    open fun remove(item: T): T { removeItems { it == item }; return item }
    open fun insertItems(index: Int, items: Collection<T>) { recyclerItems.addAll(index, items); recyclerView.adapter?.notifyDataSetChanged() }
    fun appendItems(items: Collection<T>) = insertItems(recyclerItems.size, items)
    fun resetItems() { setItems(emptyList()); refreshedKeys.clear(); fetched = false; requestItems(true) }
    fun replaceMatching(item: T, predicate: (T) -> Boolean) { recyclerItems.indexOfFirst(predicate).takeIf { it >= 0 }?.let { set(it, item) } }

    // Hooks of the paged lists (ViewerOverview): the items are the screen's own pages.
    /** Items the screen holds itself (a design's pages), shown through [onItemsLoaded]; null for other lists. */
    open fun getPageItems(): Collection<T>? = null
    open fun onItemsLoaded(items: Collection<T>) = setItems(items)
    /** Runs before the list is wired; [initRecycler] gives it its layout manager and adapter early. */
    open fun onPrepareRecycler() {}
    fun initRecycler() { val rec = recycler ?: return; if (recyclerView.layoutManager == null) recyclerView.layoutManager = rec.createLayoutManager(); rec.initRecycler() }
    val layoutManager: RecyclerView.LayoutManager? get() = recyclerView.layoutManager
    open val isSelectionEnabled: Boolean get() = false
    open val isPagingEnabled: Boolean get() = false
    open fun isFilterEnabled(): Boolean = false
    open fun onEmptyList() {}

    /** The Recycler of this list: it asks the fragment for layouts, holders and clicks. */
    inner class ListRecycler(recyclerView: RecyclerView) : FragmentNestedRecycler<T>(this@RecyclerFragment, recyclerView, null) {
        override val columnCount: Int get() = calculateColumnCount()
        override val emptyMessage: String get() = this@RecyclerFragment.emptyMessage
        override val dataKey: String get() = this@RecyclerFragment.javaClass.simpleName
        override fun getLayoutId(viewType: Int) = this@RecyclerFragment.itemLayout(viewType)
        override fun getItemViewType(dataPosition: Int) = this@RecyclerFragment.getItemViewType(dataPosition)
        override fun createViewHolder(v: View, viewType: Int) = this@RecyclerFragment.createViewHolder(v, viewType)
        override fun onItemClick(v: View, dataPosition: Int) = this@RecyclerFragment.onItemClick(v, dataPosition)
        override fun onItemLongClick(v: View, dataPosition: Int) = this@RecyclerFragment.onItemLongClick(v, dataPosition)
        override fun isItemSelected(dataPosition: Int) = this@RecyclerFragment.isItemSelected(dataPosition)
        override fun isFullSpan(dataPosition: Int) = items.getOrNull(dataPosition)?.let { spansFullWidth(it) } ?: false
        override fun hasRefreshButton() = this@RecyclerFragment.hasRefreshButton()
        // The screen's leading rows (its headers) come first, each of the type headerViewType gives it.
        override fun getHeaderCount() = headerCount()
        override fun getViewTypeOffset(dataPosition: Int) = headerViewType(dataPosition)
        override val refreshButton: View? get() = getCachedView(R.id.bRefresh)
        override fun getActions(): List<T> = this@RecyclerFragment.getItems().let { if (it === items) it.toList() else it }
        override fun refresh() {
            if (canRefresh()) this@RecyclerFragment.refresh() else setRefreshing(false)
        }
        /** A pull on the list goes to the screen's [onRefresh] */
        override fun onRefresh() = if (canRefresh()) this@RecyclerFragment.onRefresh() else setRefreshing(false)
    }

    /** A row of this list; [fullSpan] rows take the whole width of a grid. */
    open inner class ViewHolder(v: View, fullSpan: Boolean = false) : RecyclerViewHolder<T>(recycler, v, fullSpan)

    open inner class ItemHolder(v: View, fullSpan: Boolean = false) : ViewHolder(v, fullSpan) {
        /** The row's text (a text row, or its tvEmpty); [bind] fills a row that shows no item. */
        val textView: android.widget.TextView get() = itemView as? android.widget.TextView ?: itemView.findViewById(R.id.tvEmpty)
        open fun bind() {}
        init { v.setOnClickListener { view -> val p = itemPosition; if (p in items.indices) onClick(p, items[p]); if (p >= 0) onItemClick(view, p) } }

        /** A tap on the row showing [item], before [onItemClick]. */
        open fun onClick(position: Int, item: T) {}
    }

    /** A row; rows that are not [clickable] do not report clicks to [onItemClick]. */
    open inner class ItemViewHolder(v: View, clickable: Boolean = true) : ViewHolder(v) {
        init { if (!clickable) { v.setOnClickListener(null); v.isClickable = false } }

        /** The row's index in [items] now (rows move when others are inserted), or null while it shows none. */
        fun itemIndex(): Int? = dataPosition()

        fun setClickListener(view: View, action: (View) -> Unit) = view.setOnClickListener(action)

        /** Makes [v] fill its row; grid spans come from [spansFullWidth]. */
        fun setFullSpan(v: View, fullSpan: Boolean) { if (fullSpan) v.layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT }
    }

    /** A header row: bound by position only. */
    open inner class HeaderViewHolderBase(v: View) : ViewHolder(v, true) {
        open fun bind(position: Int) {}

        override fun updateVisibility(position: Int) = bind(position)

        override fun bind(position: Int, item: T) = bind(position)
    }
}

/** A list whose rows the screen computes itself (not fetched): [RecyclerFragment.getItems] reads them. */
interface ComputedItems<T> {
    val computedItems: List<T>
}

/** A list screen with a refresh button layout variant; see [RecyclerFragment]. */
abstract class RecyclerScreenFragment<T> : RecyclerFragment<T>() { open val isIdle: Boolean get() = toolbarActivity()?.isIdle != false }
