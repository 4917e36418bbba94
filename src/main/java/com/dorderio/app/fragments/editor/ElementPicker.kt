package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import com.dorderio.app.model.Cache
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.Event
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.Size
import com.dorderio.core.activity.DrawerActivity
import com.dorderio.core.fragment.RecyclerFragment
import com.dorderio.menus.R
import org.json.JSONArray
import org.json.JSONObject

/**
 * A grid of online elements (stickers, icons, vectors) to add to a design. The rows are what
 * [Cache.elementCache] holds under [cacheKey] (a search query or a category); a subclass fetches
 * them in [fetchItems] and [refresh] shows them. A tap on an element goes to [onElementClick].
 */
abstract class ElementPicker : RecyclerFragment<Licenseable>() {

    open val categoryKey: String get() = ""
    open val searchHintKey: String get() = ""

    /** Whether a fetch is under way. */
    open var searchLoading: Boolean = false

    /** The text searched for; empty for none. */
    var searchQuery: String = ""

    /** The category shown when there is no query; empty for none. */
    var category: String = ""

    var categories: List<String> = emptyList()
        private set

    /** Page size of a marketplace search. */
    val pageLimit: Int get() = 50

    /** Side (px) of an element's thumbnail. */
    val thumbnailSize: Int get() = resources.displayMetrics.widthPixels / calculateColumnCount()

    open val cacheKeyPrefix: String get() = javaClass.simpleName

    open val cacheKey: String get() = if (category.isNotEmpty()) "${cacheKeyPrefix}_$category" else cacheKeyPrefix

    /** The view type of the empty list's row. */
    open val viewType: Int get() = -4

    /** The elements shown. */
    val elements: List<Licenseable> get() = recyclerItems

    /** Whether the picker shows on screen now. */
    val isDisplayed: Boolean get() = isAdded && isVisible

    val isVisibleToUser: Boolean get() = isDisplayed

    override val layoutId: Int get() = R.layout.fragment_static_list

    override fun calculateColumnCount() = 4

    override fun getItems(): List<Licenseable> = Cache.elementCache[cacheKey].orEmpty()

    open fun fetchOnStart(): Boolean = true
    open fun supportsSearch(): Boolean = false
    open fun isStickerPicker(): Boolean = false
    open fun isPhotoSearch(): Boolean = false
    open fun canUseOwnElements(): Boolean = false
    open fun readyToDisplay(): Boolean = Cache.elementCache.containsKey(cacheKey)
    open fun getUpsellMessage(): String = ""
    open fun getEmptyMessage(): Int = 0
    fun isSearching() = searchQuery.isNotEmpty()

    override val emptyMessage: String get() = getEmptyMessage().takeIf { it != 0 }?.let { getString(it) } ?: getUpsellMessage()

    /** Fetches the elements ([refresh]: from the first page); the base starts the spinner and loads the categories once. */
    open fun fetchItems(refresh: Boolean) {
        fetchedKeys += cacheKey
        searchLoading = true
        startRefreshing()
        if (categories.isEmpty()) fetchCategories()
    }

    override fun fetchItems() = fetchItems(true)

    /** Shows what the cache holds now (answers may arrive off the main thread). */
    override fun refresh() = onMain { reloadItems() }

    fun startRefreshing() = onMain { setRefreshing(true) }

    /** A fetch ended: the spinner stops and the list shows the cache. */
    fun finishFetch() = onMain {
        searchLoading = false
        setRefreshing(false)
        reloadItems()
    }

    private val fetchedKeys = mutableSetOf<String>()

    /** A query or category not fetched yet is fetched when it shows nothing. */
    override fun onEmpty() {
        if (fetchedKeys.add(cacheKey)) fetchItems(true)
    }

    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post(block)
    }

    fun updateRefreshTime(dataKey: String) = markRefreshed(dataKey)

    /** Loads the category names; [setCategories] takes them. */
    open fun fetchCategories() {}

    fun setCategories(categories: List<String>) {
        this.categories = categories
    }

    /** Elements of a category or search answer ([dataWrapped]: each entry under "data"). */
    open fun loadElements(jaData: JSONArray, obj: JSONObject?, dataWrapped: Boolean): List<EditorElement> = emptyList()

    /** The cached items that are of [type]; null when none are. */
    fun <M : Licenseable> filterLicenseables(items: List<Licenseable>, type: Class<M>): List<Licenseable>? =
        items.filter { type.isInstance(it) }.takeIf { it.isNotEmpty() }

    /** Clears the query and the category. */
    fun resetSearch() {
        searchQuery = ""
        category = ""
    }

    fun showProgress(textRes: Int) { toolbarActivity()?.showProgress() }

    /** Closes the picker: a picker shown over another screen goes back, a picker activity ends. */
    fun closePicker() {
        val host = activity ?: return
        val fm = parentFragmentManager
        if (fm.backStackEntryCount > 0) fm.popBackStack() else if (host !is DrawerActivity) host.finish()
    }

    open fun getLayoutResId(viewType: Int): Int = R.layout.item_empty

    override fun getItemLayoutId(viewType: Int) = getLayoutResId(viewType)

    override fun createViewHolder(v: View, viewType: Int): RecyclerFragment<Licenseable>.ViewHolder = ElementHolder(v)

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)
        if (fetchOnStart() && cacheKey !in fetchedKeys) fetchItems(true)
    }

    override fun onItemClick(v: View, position: Int) {
        elements.getOrNull(position)?.let { onElementClick(it, v, position) }
    }

    /** A tap on [item]: the base hands it to the editor as the element picked. */
    open fun onElementClick(item: Licenseable, view: View, position: Int) {
        closePicker()
        Event("cmdElementSelected", data = item).post(0L)
    }

    open fun onEventMainThread(event: Event) {}

    /** An element's row: its thumbnail. */
    inner class ElementHolder(v: View) : RecyclerFragment<Licenseable>.ItemHolder(v) {
        override fun bind(position: Int, item: Licenseable) {
            val image = itemView.findViewById<ImageView>(R.id.ivImage) ?: return
            image.contentDescription = item.description
            loadImage(item.thumbUrl, image)
        }
    }
}

/** A picker of stickers only. */
class StickerPicker : OnlineElementPicker()

/** The size of a version, in whole pixels. */
val Licenseable.Version.size: Size get() = Size(width.toInt(), height.toInt())
