package com.dorderio.core.base.recycler

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.Config
import com.dorderio.menus.R
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.sync.Mutex
import java.io.File

/**
 * The behaviour of a list screen around one RecyclerView: the host keeps the items, this
 * interface sets the view up (layout manager, adapter, pull-to-refresh, empty view), maps data
 * positions to adapter positions (headers and a leading placeholder come first), notifies the
 * adapter, loads row images and remembers when each data key was last refreshed.
 */
interface Recycler<T> : SwipeRefreshLayout.OnRefreshListener {

    companion object {
        /** View types the adapter uses for the rows that are not data. */
        const val FOOTER_VIEW = -2
        const val HEADER_VIEW = -3
        const val EMPTY_VIEW = -4

        /** Refresh times by data key, for this process. */
        internal val refreshTimes = HashMap<String, Long>()

        private val mutexes = java.util.WeakHashMap<Recycler<*>, Mutex>()

        private val savedStates = java.util.WeakHashMap<Recycler<*>, Bundle?>()

        private val footerFed = java.util.WeakHashMap<Recycler<*>, Boolean>()

        @Synchronized
        internal fun mutexOf(recycler: Recycler<*>): Mutex = mutexes.getOrPut(recycler) { Mutex() }

        private val uiScopes = java.util.WeakHashMap<Recycler<*>, CoroutineScope>()

        @Synchronized
        internal fun uiScopeOf(recycler: Recycler<*>): CoroutineScope = uiScopes.getOrPut(recycler) { kotlinx.coroutines.MainScope() }

        @Synchronized
        internal fun releaseUiScope(recycler: Recycler<*>) {
            uiScopes.remove(recycler)?.cancel()
        }
    }

    // --- what the host supplies ---

    val items: MutableList<T>
    val recyclerView: RecyclerView
    val activity: Activity?
    val fragment: Fragment?
    val toolbarActivity: ToolbarActivity?
    val inflater: LayoutInflater
    var smoothScroller: RecyclerView.SmoothScroller
    var spanSizeLookup: GridLayoutManager.SpanSizeLookup?
    var scrollListener: RecyclerView.OnScrollListener?
    var isLoadingData: Boolean
    var isRefreshPending: Boolean
    var position: Int

    fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<T>

    // --- overridable settings ---

    val context: Context get() = recyclerView.context
    val contextActivity: Activity? get() = activity
    val swipeRefreshLayout: SwipeRefreshLayout? get() = (recyclerView.parent as? SwipeRefreshLayout)
    val contentView: View get() = recyclerView
    val refreshButton: View? get() = null
    fun getLayoutResId(): Int = 0
    val emptyLayoutResId: Int get() = R.layout.item_empty
    val noResultsResId: Int get() = R.string.no_results
    val emptyMessage: String get() = ""
    fun getFooterItems(): List<T> = emptyList()
    val dataKey: String get() = javaClass.simpleName
    val columnCount: Int get() = 1
    val columnSpan: Int get() = 1
    val itemMargin: Int get() = 0
    val itemPadding: Int get() = 0
    fun getBottomMargin(): Int = 0
    val topOffset: Int get() = 0
    fun getHeaderCount(): Int = 0
    fun getLeadingCount(): Int = getHeaderCount()
    val visibleThreshold: Int get() = 5
    val emptyViewType: Int get() = EMPTY_VIEW
    val isEmptyViewShown: Boolean get() = items.isEmpty() && !isLoadingData && !isRefreshing()
    val scrollOffset: Int get() = if (recyclerView.childCount == 0) 0 else -recyclerView.getChildAt(0).top
    val isDragEnabled: Boolean get() = false
    val isSwipeEnabled: Boolean get() = true
    val isLoadMoreEnabled: Boolean get() = false
    val isReversed: Boolean get() = false
    val isHorizontal: Boolean get() = false
    var adapter: RecyclerView.Adapter<*>
        get() = recyclerView.adapter ?: createAdapter().also { recyclerView.adapter = it }
        set(value) { recyclerView.adapter = value }
    fun setLayoutManager(manager: RecyclerView.LayoutManager?) {
        recyclerView.layoutManager = manager
    }

    fun getItemLayoutId(viewType: Int): Int = getItemLayoutResId(viewType)
    fun getItemLayoutResId(viewType: Int): Int = R.layout.item_empty
    fun onItemViewAttached(v: View, dataPosition: Int) {}
    fun getItemViewType(dataPosition: Int): Int = 0
    fun getViewTypeOffset(dataPosition: Int): Int = -1
    /** View type of leading row [i] (one of the [getLeadingCount] rows). */
    fun spanOffset(i: Int): Int = getViewTypeOffset(i)
    fun getItemWidth(viewType: Int): Int = ViewGroup.LayoutParams.MATCH_PARENT
    fun getItemHeight(viewType: Int): Int = ViewGroup.LayoutParams.WRAP_CONTENT
    fun getItemElevation(itemView: View): Float = 0f
    fun getItemTitle(dataPosition: Int): String? = null
    fun getSpanSize(viewType: Int): Int = 1
    fun isFullSpan(dataPosition: Int): Boolean = false
    fun isFooter(dataPosition: Int): Boolean = false
    fun isSelectable(item: T): Boolean = false
    fun isItemSelected(dataPosition: Int): Boolean = false
    fun hasHeader(): Boolean = false
    fun hasFooter(): Boolean = false
    fun hasFixedSize(): Boolean = true
    fun hasRefreshButton(): Boolean = false
    fun hasLeadingPlaceholder(): Boolean = false
    fun shouldAnimateChanges(): Boolean = true
    fun isEmpty(): Boolean = items.isEmpty()
    fun isRefreshing(): Boolean = swipeRefreshLayout?.isRefreshing == true

    // --- sections (lists grouped under titles, such as new and recent notifications) ---

    /** Whether the row at data [index] starts a section (a title is drawn above it). */
    fun hideFirstValue(index: Int): Boolean = false
    /** The title of the section that starts at data [position]. */
    fun sections(position: Int): String = ""
    /** Text id shown when the list is empty (0: none). */
    fun emptyCopyId(): Int = 0
    /** The rows the list shows after a load; by default its footer items (see [refreshAdapter]). */
    fun getData(): List<T> = getFooterItems()
    /** Runs once the list is wired, before its first load. */
    fun onInit(savedInstanceState: Bundle?) {}
    /** The user leaves the list having seen its cards (the screen pauses). */
    fun onLastCardDismissed() {}

    fun onItemClick(v: View, dataPosition: Int) {}
    fun onItemLongClick(v: View, dataPosition: Int) {}
    fun onItemsLoaded() = updateEmptyView()
    fun onDataRefreshed(time: Long) {}

    // --- asynchronous loading (BaseRecycler and its nested recyclers) ---

    /** Guards [items] while a background load replaces them. */
    val mutex: Mutex get() = mutexOf(this)

    /** Scope of the UI work of this list; cancelled with its host. */
    val recyclerUiScope: CoroutineScope get() = toolbarActivity?.lifecycleScope ?: uiScopeOf(this)

    /** Data position to redraw once the items are replaced; -1 for none. */
    var pendingPosition: Int get() = -1; set(value) {}

    val isAnimating: Boolean get() = false
    val loadingView: View? get() = null

    /** Items shown while the real ones load (null: none). */
    fun placeholdersOrNull(): List<T>? = null
    fun createPlaceholders(): List<T>? = placeholdersOrNull()

    /** Loads the items off the main thread (null: keep the current ones). */
    fun cacheItems(): List<T>? = null

    fun applyItems(items: List<T>?) {
        if (items != null) setItems(items)
    }

    fun setEmptyState(show: Boolean) = showEmptyView(show && items.isEmpty())
    fun setLoading() { isLoadingData = true }
    fun refreshViews() = notifyAdapterDataSetChanged()
    fun updateLayout() = recyclerView.requestLayout()

    /** The host's views are gone: drop what refers to them. */
    fun onDestroyView() = resetRecycler(true)

    // --- positions ---

    val Int.toAdapterPosition: Int get() = getAdapterPosition(this)
    val Int.toItemPosition: Int get() = getDataPosition(this)
    fun notifyItemChangedAt(adapterPosition: Int) = notifyAdapterItemChanged(adapterPosition)
    fun stopRefresh() = setRefreshing(false)

    fun getAdapterPosition(dataPosition: Int): Int = getLeadingCount() + (if (hasLeadingPlaceholder()) 1 else 0) + dataPosition
    fun getDataPosition(adapterPosition: Int): Int = adapterPosition - getLeadingCount() - (if (hasLeadingPlaceholder()) 1 else 0)

    // --- set-up ---

    fun createAdapter(): RecyclerView.Adapter<RecyclerViewHolder<T>> = RecyclerAdapter(this)

    fun createController(): RecyclerController<*> = RecyclerController(this)

    fun createLayoutManager(): RecyclerView.LayoutManager {
        val orientation = if (isHorizontal) RecyclerView.HORIZONTAL else RecyclerView.VERTICAL
        return if (columnCount > 1) GridLayoutManager(context, columnCount, orientation, isReversed).also { grid ->
            grid.spanSizeLookup = spanSizeLookup ?: object : GridLayoutManager.SpanSizeLookup() {
                // Header, footer and empty rows, and rows the host marks full-span, take the whole width.
                override fun getSpanSize(position: Int): Int {
                    val data = getDataPosition(position)
                    return if (data < 0 || data >= items.size || isFullSpan(data)) grid.spanCount
                    else this@Recycler.getSpanSize(recyclerView.adapter?.getItemViewType(position) ?: 0).coerceIn(1, grid.spanCount)
                }
            }
        } else LinearLayoutManager(context, orientation, isReversed)
    }

    /** Called once the host's views exist. */
    fun onCreateView(savedInstanceState: Bundle?) {
        position = savedInstanceState?.getInt("recycler_position", RecyclerView.NO_POSITION) ?: RecyclerView.NO_POSITION
        synchronized(savedStates) { savedStates[this] = savedInstanceState }
    }

    /** Sets the list up with the saved state of [onCreateView]; by default gives it its adapter. */
    fun initRecycler(savedInstanceState: Bundle?) = initRecycler()

    /** Wires the RecyclerView: layout manager, adapter, refresh and scrolling. */
    fun setupRecycler() {
        smoothScroller = object : LinearSmoothScroller(context) {}
        recyclerView.setHasFixedSize(hasFixedSize())
        if (recyclerView.layoutManager == null) recyclerView.layoutManager = createLayoutManager()
        val state = synchronized(savedStates) { savedStates.remove(this) }
        initRecycler(state)
        onInit(state)
        swipeRefreshLayout?.let {
            it.setOnRefreshListener(this)
            it.isEnabled = isSwipeEnabled
        }
        refreshButton?.setOnClickListener { refresh() }
        scrollListener?.let { recyclerView.addOnScrollListener(it) }
        Config.prefsStore?.restoreRecycler(this)
        if (refreshOnCreate() && (items.isEmpty() || needsRefresh(dataKey))) refresh() else updateEmptyView()
    }

    /** Gives the RecyclerView its adapter. */
    fun initRecycler() {
        if (recyclerView.adapter == null) recyclerView.adapter = createAdapter()
    }

    fun resetRecycler(destroy: Boolean) {
        if (destroy) {
            scrollListener?.let { recyclerView.removeOnScrollListener(it) }
            swipeRefreshLayout?.setOnRefreshListener(null)
        }
    }

    fun withRecyclerView(action: (RecyclerView) -> Unit) = action(recyclerView)

    fun setMaxRecycledViews(viewType: Int, max: Int) = recyclerView.recycledViewPool.setMaxRecycledViews(viewType, max)

    // --- refreshing ---

    /** Reloads the items: [refreshFromNetwork] fetches them, and they come back through setItems. */
    fun refresh() {
        isRefreshPending = false
        setRefreshTime(dataKey, System.currentTimeMillis())
        onDataRefreshed(System.currentTimeMillis())
        if (shouldRefreshFromNetwork()) {
            isLoadingData = true
            refreshFromNetwork()
        } else onLoadComplete()
    }

    /** Fetches the items (the default has nothing to fetch and shows what the list holds). */
    fun refreshFromNetwork() {
        refreshAdapter()
        onLoadComplete()
    }

    fun fetchItems() = refreshFromNetwork()
    fun refreshOnCreate(): Boolean = true
    fun shouldRefreshFromNetwork(): Boolean = true
    fun hasMorePages(): Boolean = false
    fun usesPagination(): Boolean = false
    fun shouldShowEmptyView(): Boolean = true

    /** Redraws every row; a list whose rows come from its footer items (the cache) takes them as its items first. */
    fun refreshAdapter() {
        val footer = getData()
        if (footer.isNotEmpty() || this in footerFed) {
            synchronized(footerFed) { footerFed[this] = true }
            setItems(footer.toList())
        } else notifyAdapterDataSetChanged()
    }

    /** True once [refreshAdapter] has taken the footer items as the items (the adapter then shows them once). */
    val isFooterFed: Boolean get() = synchronized(footerFed) { this in footerFed }

    /** A load finished: the list stops refreshing and shows its empty state if it has nothing. */
    fun onLoadComplete() {
        isLoadingData = false
        setRefreshing(false)
        onItemsLoaded()
    }

    override fun onRefresh() = refresh()

    fun setRefreshing(refreshing: Boolean) {
        swipeRefreshLayout?.isRefreshing = refreshing
    }

    fun needsRefresh(dataKey: String): Boolean = isRefreshPending || getRefreshTime(dataKey) == 0L

    fun getRefreshTime(dataKey: String): Long = Config.prefsStore?.getLong("refresh_$dataKey") ?: (refreshTimes[dataKey] ?: 0L)

    fun setRefreshTime(dataKey: String, time: Long) {
        refreshTimes[dataKey] = time
        Config.prefsStore?.putLong("refresh_$dataKey", time)
    }

    // --- items ---

    fun setItems(items: Collection<T>?) {
        this.items.clear()
        if (items != null) this.items.addAll(items)
        isLoadingData = false
        notifyAdapterDataSetChanged()
        setRefreshing(false)
        onItemsLoaded()
    }

    fun add(dataPosition: Int, item: T) {
        items.add(dataPosition, item)
        notifyAdapterItemInserted(getAdapterPosition(dataPosition))
        updateEmptyView()
    }

    fun addItems(dataPosition: Int, items: Collection<T>) {
        this.items.addAll(dataPosition, items)
        adapter.notifyItemRangeInserted(getAdapterPosition(dataPosition), items.size)
        updateEmptyView()
    }

    fun set(dataPosition: Int, item: T): T {
        val previous = items.set(dataPosition, item)
        notifyItemChanged(dataPosition)
        return previous
    }

    fun remove(dataPosition: Int): T {
        val item = items.removeAt(dataPosition)
        notifyAdapterItemRemoved(getAdapterPosition(dataPosition))
        updateEmptyView()
        return item
    }

    fun remove(item: T): T = remove(items.indexOf(item))

    fun removeAll(predicate: (T) -> Boolean): List<T> {
        val removed = items.filter(predicate)
        if (removed.isNotEmpty()) {
            items.removeAll(removed)
            notifyAdapterDataSetChanged()
            updateEmptyView()
        }
        return removed
    }

    /** Replaces the first item matching [predicate] with [item]; false when none matched. */
    fun updateItem(item: T, predicate: (T) -> Boolean): Boolean {
        val index = items.indexOfFirst(predicate)
        if (index < 0) return false
        set(index, item)
        return true
    }

    // --- notifying ---

    fun notifyAdapterDataSetChanged() = recyclerView.adapter?.notifyDataSetChanged() ?: Unit
    fun notifyItemChanged(dataPosition: Int) = notifyAdapterItemChanged(getAdapterPosition(dataPosition))
    fun notifyItemChanged(dataPosition: Int, payload: Any?) = notifyItemChanged(dataPosition)
    fun notifyItemMoved(fromDataPosition: Int, toDataPosition: Int) =
        notifyAdapterItemMoved(getAdapterPosition(fromDataPosition), getAdapterPosition(toDataPosition))
    fun notifyAdapterItemChanged(adapterPosition: Int) = recyclerView.adapter?.notifyItemChanged(adapterPosition) ?: Unit
    fun notifyAdapterItemInserted(adapterPosition: Int) = recyclerView.adapter?.notifyItemInserted(adapterPosition) ?: Unit
    fun notifyAdapterItemRemoved(adapterPosition: Int) = recyclerView.adapter?.notifyItemRemoved(adapterPosition) ?: Unit
    fun notifyAdapterItemMoved(from: Int, to: Int) = recyclerView.adapter?.notifyItemMoved(from, to) ?: Unit
    fun notifyAdapterItemRangeChanged(from: Int, to: Int) = recyclerView.adapter?.notifyItemRangeChanged(from, to - from + 1) ?: Unit

    // --- empty view ---

    fun updateEmptyView() = showEmptyView(isEmptyViewShown && shouldShowEmptyView())

    fun showEmptyView(show: Boolean) {
        recyclerView.rootView?.findViewById<View>(R.id.tvEmpty)?.takeIf { it.parent !is RecyclerView }?.let {
            if (show && emptyCopyId() != 0) (it as? android.widget.TextView)?.setText(emptyCopyId())
            showView(it, show)
        }
    }

    fun showView(view: View, show: Boolean) {
        view.visibility = if (show) View.VISIBLE else View.GONE
    }

    // --- scrolling ---

    fun scrollToTop() = recyclerView.scrollToPosition(0)

    fun scrollToPosition(dataPosition: Int, offset: Int?) {
        val lm = recyclerView.layoutManager
        val adapterPosition = getAdapterPosition(dataPosition)
        if (offset != null && lm is LinearLayoutManager) lm.scrollToPositionWithOffset(adapterPosition, offset)
        else recyclerView.scrollToPosition(adapterPosition)
    }

    fun fixOutOfBoundsViewMargin(view: View) = fixOutOfBoundsViewMarginFor(view)

    /** Keeps a row inside the list's side margins. */
    fun fixOutOfBoundsViewMarginFor(v: View) {
        val lp = v.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        if (lp.leftMargin < 0) lp.leftMargin = 0
        if (lp.rightMargin < 0) lp.rightMargin = 0
    }

    // --- lifecycle ---

    fun onConfigurationChanged(newConfig: Configuration) {
        (recyclerView.layoutManager as? GridLayoutManager)?.spanCount = columnCount.coerceAtLeast(1)
        notifyAdapterDataSetChanged()
    }

    fun onResume() {
        if (isRefreshPending) refresh()
    }

    fun onPause() {
        setRefreshing(false)
        if (items.isNotEmpty()) onLastCardDismissed()
    }

    fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("recycler_position", (recyclerView.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition() ?: position)
        Config.prefsStore?.saveRecycler(this)
    }

    fun onDestroy() {
        releaseUiScope(this)
        recyclerView.adapter = null
    }

    // --- images ---

    fun loadItemImage(url: String?, target: ImageView, tag: Any?, modification: ((Recycler<T>, RequestCreator) -> Unit)?, onResult: ((Recycler<T>, Boolean) -> Unit)?) =
        into(Picasso.get().load(url), target, tag, modification) { ok -> onResult?.invoke(this, ok) }

    fun loadItemImageResource(resId: Int, target: ImageView, tag: Any?, modification: ((Recycler<T>, RequestCreator) -> Unit)?, onResult: ((Recycler<T>, Boolean) -> Unit)?) =
        into(Picasso.get().load(resId), target, tag, modification) { ok -> onResult?.invoke(this, ok) }

    fun <C> loadImage(url: String?, target: ImageView, view: View?, tag: Any?, extra: C, modification: ((Recycler<T>, RequestCreator) -> Unit)?, onResult: ((C, Boolean) -> Unit)?) =
        into(Picasso.get().load(url), target, tag, modification) { ok -> onResult?.invoke(extra, ok) }

    fun <C> loadImageInto(url: String?, target: ImageView, tag: Any?, extra: C, modification: ((Recycler<T>, RequestCreator) -> Unit)?, onResult: ((C, Boolean) -> Unit)?) =
        loadImage(url, target, null, tag, extra, modification, onResult)

    fun <C> loadImageWithKey(url: String?, target: ImageView, view: View?, id: Long, tag: Any?, extra: C, modification: ((Recycler<T>, RequestCreator) -> Unit)?, onResult: ((C, Boolean) -> Unit)?) =
        loadImage(url, target, view, tag, extra, modification, onResult)

    fun <C> loadImageResource(resId: Int, target: ImageView, view: View?, tag: Any?, extra: C, modification: ((Recycler<T>, RequestCreator) -> Unit)?, onResult: ((C, Boolean) -> Unit)?) =
        into(Picasso.get().load(resId), target, tag, modification) { ok -> onResult?.invoke(extra, ok) }

    fun <C> loadImageAt(resId: Int, target: ImageView, tag: Any?, extra: C, modification: ((Recycler<T>, RequestCreator) -> Unit)?, onResult: ((C, Boolean) -> Unit)?) =
        loadImageResource(resId, target, null, tag, extra, modification, onResult)

    fun <C> loadImageFromFile(file: File, target: ImageView, view: View?, tag: Any?, extra: C, modification: ((Recycler<T>, RequestCreator) -> Unit)?, onResult: ((C, Boolean) -> Unit)?) =
        into(Picasso.get().load(file), target, tag, modification) { ok -> onResult?.invoke(extra, ok) }

    fun cancelImageLoad(target: ImageView) = Picasso.get().cancelRequest(target)

    private fun into(creator: RequestCreator, target: ImageView, tag: Any?, modification: ((Recycler<T>, RequestCreator) -> Unit)?, done: (Boolean) -> Unit) {
        tag?.let { creator.tag(it) }
        modification?.invoke(this, creator)
        creator.into(target, object : Callback {
            override fun onSuccess() = done(true)
            override fun onError(e: Exception) = done(false)
        })
    }
}
