package com.dorderio.app.fragments.create

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media
import com.dorderio.app.model.pagingState
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.RecyclerFragment
import com.dorderio.menus.R
import com.google.gson.Gson
import data.Pagination
import org.json.JSONArray

/**
 * A grid of media to pick (stock photo searches): the media of [getCacheKey] in [Cache.images],
 * fetched page by page ([fetchItems]); a tap hands the medium to the caller (cmdMediaSelected).
 * With nothing to show, one row of the view type [getEmptyViewType] (below 0) says why.
 */
abstract class MediaPickerFragment : RecyclerFragment<Media>() {

    /** What the picked media are for (argMediaPickingFlow; the editor's image by default). */
    val brandKitFlow: MediaPickingFlow
        get() = arguments?.getString("argMediaPickingFlow")?.let { n -> MediaPickingFlow.values().firstOrNull { it.name == n } } ?: MediaPickingFlow.EDITOR_IMAGE
    val brandKitContext: BrandKitContext?
        get() = arguments?.getInt("argBrandKitContext", -1)?.let { BrandKitContext.values().getOrNull(it) }

    // The search settings of SearchOptions a media picker keeps (see there).
    var searchLoading = false
    var paginationDone = false
    var queryPrefix = ""
    var selectedProviders: Set<String> = emptySet()
    var selectedModels: Set<String> = emptySet()
    var selectedCollections: Set<String> = emptySet()
    var selectedProducts: Set<String> = emptySet()
    var filters: SearchOptions.Filters? = null
    open fun getMarketplacePath() = getSearchPath()
    val largeLayout: Boolean get() = resources.configuration.smallestScreenWidthDp >= 600
    @get:JvmName("isEmptyList") val isEmpty: Boolean get() = getMedia().isEmpty()

    /** The one row shown with no media. */
    private val emptyRow = Media()

    override fun calculateColumnCount() = if (largeLayout) 4 else 3
    abstract fun getCacheKey(): String
    abstract fun fetchItems(refresh: Boolean)
    override fun fetchItems() = fetchItems(true)
    override fun requestItems(refresh: Boolean) = fetchItems(refresh)
    open fun supportsPaging() = false
    open fun supportsRefresh() = false
    open fun onLoadingChanged(refreshing: Boolean) {}
    open fun isLoading() = false
    open fun getEmptyMessageRes() = 0
    open fun getSignInMessage() = ""
    open fun canSearch() = false
    open fun getSearchPath() = ""
    open fun isBusinessFlow() = false
    /** Whether paid media go to the caller without their licence bought here (none does: the licence check holds). */
    open fun skipsPayment() = false
    fun isReady() = isAdded && view != null && activity?.isFinishing == false
    fun showProgress(textRes: Int) { toolbarActivity()?.showProgress(textRes) }

    /** The media [Cache.images] keeps under [getCacheKey], without other kinds of items. */
    @Suppress("UNCHECKED_CAST")
    open fun getMedia(): List<Media> = Cache.images[getCacheKey()].orEmpty().filterIsInstance<Media>()
    fun filterByType(items: List<Any>, left: Class<*>): List<Any> = items.filterNot { left.isInstance(it) }
    open fun isEmptyState() = getMedia().isEmpty()
    open fun getEmptyViewType() = -4
    open fun onItemsChanged(items: Collection<Media>) {}

    override fun getItems(): List<Media> = getMedia().ifEmpty { if (isEmptyState() && !isLoading()) listOf(emptyRow) else emptyList() }
    /** The type of the row the adapter holds at [position] (a new query's media are not its rows until they are shown). */
    override fun getItemViewType(position: Int) = if (recyclerItems.getOrNull(position) === emptyRow) getEmptyViewType() else if (recyclerItems[position].paid) 1 else 0
    override fun getItemLayout(position: Int) = if (position < 0) R.layout.item_empty else R.layout.item_image_free
    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<Media> = if (viewType < 0) ItemHolder(v, true) else MediaHolder(v)
    open fun createHolder(view: View, viewType: Int): RecyclerViewHolder<Media> = createViewHolder(view, viewType)

    /** Shows the media again. */
    fun reload() { reloadItems(); onItemsChanged(getMedia()) }
    fun finishFetching() { setRefreshing(false); onLoadingChanged(false); reload() }
    fun resetPaging() { pagingState(this).apply { page = 0; hasNext = true }; fetchItems(true) }

    /** Keeps a page of search results ([result], asked for by [url]) under [cacheKey]; the first page replaces the ones before. */
    fun handleSearchResponse(result: ApiResponse<Any?>, url: String, paging: Pagination, cacheKey: String) {
        val ja = result.body as? JSONArray
        if (ja != null) {
            val page = Uri.parse("http://x/$url").getQueryParameter("page")?.toIntOrNull() ?: 1
            val found = (0 until ja.length()).map { Gson().fromJson(ja.getJSONObject(it).toString(), Media::class.java).apply { type = Media.typeOnlineUrl } }
            Cache.images[cacheKey] = (if (page <= 1) emptyList() else Cache.images[cacheKey].orEmpty()) + found
            paging.page = page
            paging.hasNext = found.isNotEmpty()
        }
        finishFetching()
    }

    /** A tap on [item]: handed to the caller as the picked medium. */
    open fun onItemClick(item: Media, v: View, position: Int) {
        Event("cmdMediaSelected", media = item, flow = brandKitFlow).post(0L)
    }

    override fun onItemClick(v: View, position: Int) {
        recyclerItems.getOrNull(position)?.takeIf { it !== emptyRow }?.let { onItemClick(it, v, position) }
    }

    override val emptyMessage: String
        get() = if (!isSignedIn()) getSignInMessage() else getEmptyMessageRes().takeIf { it != 0 }?.let { getString(it) } ?: ""

    override fun onViewReady(savedInstanceState: Bundle?) {
        if (getMedia().isEmpty()) fetchItems(true) else reload()
    }

    /** Shown ([visible]) or hidden: on resume and pause. */
    open fun onUserVisibleChanged(visible: Boolean) {}
    override fun onResume() { super.onResume(); onUserVisibleChanged(true) }
    override fun onPause() { super.onPause(); onUserVisibleChanged(false) }

    /** A new search: no terms chosen yet. */
    fun resetSearch() = (this as? SearchOptions)?.run { setRequiredTerms(emptySet()); setExcludedTerms(emptySet()); setSearchTerms(emptySet()) }

    open fun onEventMainThread(event: Event) {}

    /** What every media picker hears: a sign-in or sign-out starts the search over. */
    @JvmName("handleDefaultPickerEvent") fun onEventMainThreadDefaultPicker(event: Event) {
        if (event.name == "cmdUserChanged") resetPaging()
    }

    /** A medium's cell: its thumbnail. */
    inner class MediaHolder(v: View) : ItemHolder(v) {
        override fun bind(position: Int, item: Media) {
            val image = itemView.findViewById<ImageView>(R.id.ivImage) ?: return
            image.contentDescription = item.description
            loadImage(item.thumbUrl ?: item.url, image)
        }
    }
}
