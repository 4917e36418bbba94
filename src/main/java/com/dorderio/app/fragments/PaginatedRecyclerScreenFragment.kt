package com.dorderio.app.fragments

import android.graphics.Point
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.model.Cache
import com.dorderio.app.model.paging
import com.dorderio.core.base.Pager
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.fragment.ScreenFragment

/**
 * A list screen that loads its items a page at a time: [loadItems] fetches the first page on a
 * refresh and the next one ([paging] offset) when the list is scrolled near its end, while
 * [hasMoreItems]. The rows a template list shows are kept in Cache.templates under its request
 * tag, so the list survives the view and [getItems] reads them back.
 */
abstract class PaginatedRecyclerScreenFragment<T> : RecyclerScreenFragment<T>() {

    /** A page request is running. */
    var isLoading = false

    /** Fetches the first page ([refresh]) or the next one. */
    open fun loadItems(refresh: Boolean) = stopRefreshing()

    open fun isPaginationEnabled(): Boolean = true

    /** Grid columns. */
    open fun getSpanCount(): Int = spanCount

    override fun calculateColumnCount(): Int = getSpanCount()

    open fun hasMoreItems(): Boolean = isPaginationEnabled() && paging(this).hasNext

    /** Called once the view is set up, before the first load. */
    open fun setupViews(savedInstanceState: Bundle?) {}

    /** Called when the list is about to show its items: loads them unless it already has some. */
    open fun onLoadPrepared() {
        if (isLoading) return
        if (getItems().isEmpty()) refresh() else reloadItems()
    }

    open fun createScrollListener(): RecyclerView.OnScrollListener? = null

    override fun onCreateViewHolder(v: View, viewType: Int): RecyclerViewHolder<T> = ViewHolder(v)

    final override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<T> = onCreateViewHolder(v, viewType)

    open fun getTransitionPrefix(): String = javaClass.simpleName

    open fun isHeaderVisible(): Boolean = false

    open fun getListShadow(): View? = null

    open fun getSpanSizes(): IntArray? = null

    /** Waits this long after typing before searching. */
    open fun getDelayMillis(): Long = 300L

    /** Loads the next page by itself, without waiting for the list to be scrolled. */
    open fun isAutoLoad(): Boolean = false

    /** The picker adds a page to a design (rather than changing one's template). */
    open val isAddingPage: Boolean get() = false

    /** The list is grouped by category. */
    open val isCategorized: Boolean get() = false

    open val screenType: com.dorderio.core.base.ScreenType? get() = screen

    /** Called once the view exists, before the first load. */
    open fun onViewCreated(savedInstanceState: Bundle?) {}

    /** Starts loading the first [pages] pages unless a load runs or items are shown. */
    fun startLoading(pages: Int) {
        if (!isLoading && getItems().isEmpty() && pages > 0) refresh()
    }

    /** Shows the list's empty state. */
    fun showEmptyView() = recycler?.updateEmptyView() ?: Unit

    /** A preview image of [item]'s row [view] to open the editor with, if the list makes one. */
    open fun previewUri(view: View, position: Int, item: com.dorderio.app.model.ListItem): android.net.Uri? = null

    open fun clearViews() = clearViewCache()

    open fun getViewById(id: Int): View? = getCachedView(id)

    /** Sizes this cell like the list's template cells. */
    fun View.applyRightCellSize() {
        val cell = this
        (this@PaginatedRecyclerScreenFragment as? Templates)?.run { cell.setRightCellSize() }
    }

    /** The list starts with the blank template, or with the blank-or-grid entry. */
    open val showBlankTemplate: Boolean get() = true
    open val showBlankOrGridTemplates: Boolean get() = true

    /** The key the list's items are cached under when they are made from another list (generated templates). */
    open val baseDataKey: String get() = getTransitionPrefix()

    /** A preview of [item]'s row [v] made on the device, for the editor to show while it opens. */
    open suspend fun overridePreview(v: View, position: Int, item: com.dorderio.app.model.Item): android.net.Uri? = null

    /** The layout of rows of [viewType]. */
    override fun getItemLayout(viewType: Int): Int = getItemLayoutId(viewType)

    override fun itemLayout(viewType: Int): Int = getItemLayout(viewType)

    /** Fetches the first page ([refresh]) or the next. */
    open fun fetchItems(refresh: Boolean) = loadItems(refresh)

    val displaySize: Point get() = windowSize

    /** Wider than 600dp (a landscape phone or a tablet). */
    val isWide: Boolean get() = resources.configuration.screenWidthDp >= 600

    val isVisibleToUser: Boolean get() = visibleToUser

    /** The key this list's rows are cached under (the list shown is the cached one, see [getItems]). */
    private val cacheKey: String get() = (this as? Templates)?.getRequestTag() ?: getTransitionPrefix()

    override fun refresh() {
        storeItems()
        paging(this).apply { offset = 0; page = 0; hasNext = true }
        isLoading = true
        setRefreshing(true)
        loadItems(true)
    }

    /** A page request ended with nothing to add. */
    fun stopRefreshing() {
        isLoading = false
        setRefreshing(false)
        recycler?.updateEmptyView()
    }

    fun stopLoading() = stopRefreshing()

    /** Loads the next page when the end of the list is near (or [isAutoLoad]). */
    fun checkPagination() {
        isLoading = false
        setRefreshing(false)
        val rv = if (view != null) recyclerView else return
        val last = when (val lm = rv.layoutManager) {
            is LinearLayoutManager -> lm.findLastVisibleItemPosition()
            else -> -1
        }
        val count = rv.adapter?.itemCount ?: 0
        if (hasMoreItems() && items.isNotEmpty() && (isAutoLoad() || last >= count - 5) && last >= 0) loadNextPage()
    }

    private fun loadNextPage() {
        if (isLoading) return
        isLoading = true
        loadItems(false)
    }

    override fun setItems(items: Collection<T>?) {
        storeItems()
        super.setItems(items)
        isLoading = false
        paging(this).apply { offset = items?.size ?: 0; hasNext = !items.isNullOrEmpty() }
    }

    override fun addItems(items: Collection<T>) {
        storeItems()
        super.addItems(items)
        paging(this).apply { offset += items.size; page++; hasNext = items.isNotEmpty() }
        isLoading = false
        setRefreshing(false)
    }

    @Suppress("UNCHECKED_CAST")
    private fun storeItems() {
        if (this is Templates) Cache.templates[cacheKey] = recyclerItems as List<models.TemplateItem>
    }

    /** Rebinds the row of [position]. */
    fun updateItem(position: Int) = notifyChanged(position.toAdapterPosition)

    /** Runs [action] on the list once it is laid out (at once if it is). */
    fun onRecyclerViewReady(action: RecyclerView.() -> Unit) {
        val rv = if (view != null) recyclerView else return
        if (rv.isLaidOut && rv.width > 0) rv.action() else rv.post { if (view != null) rv.action() }
    }

    /** Loads a row's image with [load] unless the row is gone. */
    fun loadImage(position: Int, load: () -> Unit) {
        if (position >= 0 && view != null) load()
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)
        storeItems()
        setupViews(savedInstanceState)
        val listener = createScrollListener()
        if (listener != null) recyclerView.addOnScrollListener(listener)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0 && !isLoading) checkPagination()
            }
        })
        (recyclerView.layoutManager as? GridLayoutManager)?.let { grid ->
            val sizes = getSpanSizes() ?: return@let
            val lookup = grid.spanSizeLookup
            grid.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int) = sizes.getOrNull(position) ?: lookup.getSpanSize(position)
            }
        }
    }

    override fun onViewReady(savedInstanceState: Bundle?) {
        super.onViewReady(savedInstanceState)
        onViewCreated(savedInstanceState)
        onLoadPrepared()
    }
}

/** The screen this one is a page of, if any. */
val ScreenFragment.parentScreen: ScreenFragment? get() = parentFragment as? ScreenFragment

/** The pager this screen is a page of, if any. */
val ScreenFragment.pager: Pager? get() = parentPager

/** This screen's page index in its pager (-1 outside one). */
val ScreenFragment.pagerPosition: Int
    get() = parentPager?.screenFragments?.let { pages -> (0 until pages.size()).firstOrNull { pages.valueAt(it) === this }?.let { pages.keyAt(it) } } ?: -1

val Pager.pageFragments get() = screenFragments
