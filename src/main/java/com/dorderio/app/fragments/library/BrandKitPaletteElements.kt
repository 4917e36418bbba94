package com.dorderio.app.fragments.library

import android.graphics.Point
import android.os.Bundle
import android.view.View
import brandkit.BrandKitColor
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.model.cachedPalettes
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.toolbarActivity
import org.json.JSONObject

/**
 * The brand-kit colour list with its palettes: the kit's own colours, then one section row per
 * palette followed by its colours. Names the list's hooks as the colour screen does
 * ([getCachedElements], [cacheItems], [createAddItem], [cloneItem], [addElement], [addSection],
 * [updateSection], [removeSection]); each maps onto the matching member of [BrandKitElements].
 */
abstract class BrandKitPaletteElements : BrandKitElements<BrandKitColor>() {

    abstract fun getCachedElements(): MutableList<BrandKitColor>?

    override fun cachedElements(): MutableList<BrandKitColor>? = getCachedElements()

    abstract fun cacheItems(list: List<BrandKitColor>?)

    override fun saveToCache(items: List<BrandKitColor>) = cacheItems(items)

    abstract fun createAddItem(s: String): BrandKitColor

    override fun createItem(type: String) = createAddItem(type)

    abstract fun cloneItem(item: BrandKitColor): BrandKitColor

    override fun copyItem(item: BrandKitColor) = cloneItem(item)

    /** The kit's colours followed by the rows of its palettes */
    open val elementsWithPalettes: List<BrandKitColor>? get() = getCachedElements()

    override fun itemsFromCache(): List<BrandKitColor> = if (isContentHidden()) emptyList() else elementsWithPalettes ?: emptyList()

    /** Adapter position to scroll to once the next items are shown; -1 for none */
    var pendingScrollPosition = -1

    /** Whether the palettes (the list's part after the kit's colours) were asked for since the last refresh */
    private var palettesRequested = false

    override fun setItems(items: Collection<BrandKitColor>?) {
        super.setItems(items)
        // Once the colours are fetched, the palettes follow them (fetchItems(false))
        if (!palettesRequested && hasFetched()) {
            palettesRequested = true
            fetchItems(false)
        }
        if (pendingScrollPosition >= 0) {
            scrollTo(pendingScrollPosition)
            pendingScrollPosition = -1
        }
    }

    /** Shows the kit's colours with these palette rows after them */
    fun updateItems(paletteRows: List<BrandKitColor>) = setItems(getCachedElements().orEmpty() + paletteRows)

    open val placeholderCount: Int get() = 0

    open val isUsageEnabled: Boolean get() = true

    open val hasSearchBar: Boolean get() = true

    override fun searchEnabled() = hasSearchBar

    open fun isSectionEnabled() = false

    open fun getExtraItemCount() = 0

    open fun getColumnCount(): Int = super.spanCount()

    override fun spanCount() = getColumnCount()

    fun displaySize(): Point = screenSize

    open fun getLayoutResource(viewType: Int): Int = if (viewType == 1 || viewType == 2) com.dorderio.menus.R.layout.item_brand_kit_image_add else super.itemLayout(viewType)

    override fun itemLayout(viewType: Int) = getLayoutResource(viewType)

    /** Called once the list's views exist */
    open fun setupViews(savedInstanceState: Bundle?) {}

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)
        setupViews(savedInstanceState)
    }

    open fun fetchItems(clear: Boolean) = fetchElements(clear, usesPagination())

    override fun requestItems(refresh: Boolean) {
        if (refresh) palettesRequested = false
        fetchItems(refresh)
    }

    fun fetchElements(refresh: Boolean, usePagination: Boolean) = fetchItems(refresh, usePagination)

    /** A fetch failed while the list is shown */
    fun onFetchFailed() {
        if (visibleToUser) showLoadError()
    }

    fun scrollTo(position: Int) {
        if (position >= 0) recyclerView.scrollToPosition(position)
    }

    /** The list is attached and started (a late answer may still change it) */
    val isActive: Boolean get() = isAdded && lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED)

    fun isIdle() = toolbarActivity(this)?.isIdle != false

    /** A colour was added on the server: it is shown (and cached) */
    open fun addElement(item: BrandKitColor) = addItem(addItemCount(), item, true)

    override fun addNewItem(item: BrandKitColor) = addElement(item)

    fun insertItem(index: Int, item: BrandKitColor, updateCache: Boolean) = addItem(index, item, updateCache)

    open fun addItems(position: Int, items: Collection<BrandKitColor>) = addItems(position, items, true)

    fun insertItems(position: Int, items: Collection<BrandKitColor>, updateCache: Boolean) = addItems(position, items, updateCache)

    /** Shows the row at list index [index] again */
    fun updateItem(index: Int) = notifyChanged(toAdapterPosition(index))

    fun notifyDataSetChanged() = recyclerView.adapter?.notifyDataSetChanged()

    /** Adds a palette named [name] to the kit; the list then shows it */
    open fun addSection(name: String) {
        showProgress()
        FirestarterK<Any>(lifecycleActivity, BrandKitAssetType.PALETTE.endpoint(brandKitContext.isCompany()),
            JSONObject().put("name", name).toRequestBody(), brandKitContext.apiHost()) { response ->
            val json = response.result as? JSONObject
            if (json != null) {
                cachedPalettes(brandKitContext)?.add(BrandKitPalette(json))
                updateItems(com.dorderio.app.model.paletteItems(cachedPalettes(brandKitContext) ?: mutableListOf(), canManage))
            } else
                showLoadError(true)
            hideProgress()
        }
    }

    open fun updateSection(item: BrandKitColor, holder: ElementViewHolder?, name: String) {}

    override fun renameSection(item: BrandKitColor, holder: ElementViewHolder?, name: String) {
        updateSection(item, holder, name) // renamed from the name dialog too, when the row has no holder
        holder?.setFocusEnabled(true)
        hideProgress()
    }

    open fun removeSection(item: BrandKitColor) {}

    override fun onSectionRemoved(item: BrandKitColor) = removeSection(item)

    open fun selectElement(item: BrandKitColor) = selectElement(item, null)

    override fun onElementClick(item: BrandKitColor) = selectElement(item)

    /** The upgrade check of the kit's features; false after prompting */
    fun ensureAccess(use: Boolean = false, feature: String = "Brand Kit Colors") = checkOrPromptUpgrade(use, feature)

    /** Closes the picker this list is shown in: a panel over another screen (the editor's) leaves it, a screen of its own closes */
    fun dismiss() {
        if (parentFragmentManager.backStackEntryCount > 0) parentFragmentManager.popBackStack()
        else toolbarActivity(this)?.close(true)
    }

    fun nameItem(item: BrandKitColor) = item.editName(items.indexOf(item))

    fun removeElement(item: BrandKitColor) = item.remove()

    fun updateElement(item: BrandKitColor, with: BrandKitColor.() -> Unit) = item.update { it.with() }

    fun createElement(item: BrandKitColor, list: List<BrandKitColor>?, modifyResult: BrandKitColor.() -> Unit, with: BrandKitColor.() -> Unit) =
        item.add(list, { it.modifyResult() }) { it.with() }

    open inner class ViewHolder(v: View, clickable: Boolean) : ItemViewHolder(v, clickable) {
        open fun onBind(position: Int, item: BrandKitColor) {}

        override fun bind(position: Int, item: BrandKitColor) = onBind(position, item)
    }

    open inner class SectionViewHolder(v: View) : BrandKitElements<BrandKitColor>.SectionViewHolder(v) {
        open fun onBind(position: Int, item: BrandKitColor) = super.bind(position, item)

        override fun bind(position: Int, item: BrandKitColor) = onBind(position, item)

        /** Clicks on [view] act on the item bound to this row */
        fun onClick(view: View, action: (BrandKitColor) -> Unit) =
            view.setOnClickListener { itemIndex()?.let { items.getOrNull(it.toInt()) }?.let(action) }
    }

    /** A row that shows no item (the add-palette row) */
    open inner class StaticViewHolder(v: View) : RecyclerViewHolder<BrandKitColor>(v)
}
