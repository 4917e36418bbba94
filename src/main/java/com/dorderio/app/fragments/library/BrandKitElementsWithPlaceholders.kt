package com.dorderio.app.fragments.library

import android.app.Activity
import android.os.Bundle
import android.view.View
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.Asset
import com.dorderio.app.model.BrandKitFont
import com.dorderio.app.model.Media
import com.dorderio.core.base.recycler.RecyclerViewHolder
import org.json.JSONObject

/**
 * The brand-kit lists that show their own rows before the assets (add tiles, placeholders) and
 * name the list's hooks as the font, text and logo screens do: [addItem], [itemParser],
 * [cloneItem], [cachedItems] / [cacheItems], [onAddClick], [layoutIdFor],
 * [createElementViewHolder]. Each hook maps onto the matching member of [BrandKitElements].
 */
abstract class BrandKitElementsWithPlaceholders<T : Asset> : BrandKitElements<T>() {

    /** The kit's fonts, for the font list (whose cache is the kit's font list) */
    open val storedFonts: List<BrandKitFont>? get() = null

    /** The kit's cached items of this list's folder */
    open val cachedItems: List<T>? get() = null

    /** Stores the list's items as the kit's cache */
    open fun cacheItems(items: List<T>) {}

    /** Saves a refreshed list: by default into the cache of [cacheItems] */
    open fun saveItems(items: List<T>) = cacheItems(items)

    override fun saveToCache(items: List<T>) = saveItems(items)

    @Suppress("UNCHECKED_CAST")
    override fun cachedElements(): MutableList<T>? {
        val list = cachedItems ?: storedFonts as List<T>? ?: return null
        return list as? MutableList<T> ?: list.toMutableList().also { saveItems(it) }
    }

    open fun addItem(name: String): T = throw UnsupportedOperationException(name)

    override fun createItem(type: String): T = addItem(type)

    open fun itemParser(joItem: JSONObject): T? = null

    override fun parseItem(json: JSONObject): T? = itemParser(json)

    open fun cloneItem(item: T): T = throw UnsupportedOperationException()

    override fun copyItem(item: T): T = cloneItem(item)

    /** Flows whose picked media are added to this list */
    open val mediaPickingFlows: List<MediaPickingFlow> get() = emptyList()
    open val pickingFlows: List<MediaPickingFlow> get() = emptyList()

    /** Flows of the placeholder uploads shown in this list */
    open val logoPickingFlows: List<MediaPickingFlow> get() = emptyList()

    override val flows: List<MediaPickingFlow> get() = pickingFlows + mediaPickingFlows
    override val placeholderFlows: List<MediaPickingFlow> get() = logoPickingFlows

    open fun onPhotoUploaded(media: Media, flow: MediaPickingFlow) {}

    override fun onMediaUploaded(media: Media, flow: MediaPickingFlow) = onPhotoUploaded(media, flow)

    /** Whether photos can be picked from this list (its picker tile is shown) */
    open fun canPickPhotos() = false

    /** The add tile was tapped; by default the sources of new fonts are offered */
    open fun onAddClick(type: String = "ADD", elementType: BrandKitAssetType = assetType) = showFontSources(type, elementType)

    open fun showFontSources(type: String, elementType: BrandKitAssetType) {}

    override fun pickNewElement(type: String, assetType: BrandKitAssetType) = onAddClick(type, assetType)

    /** Whether the kit may take no more items */
    open val hasReachedLimit: Boolean get() = false

    open val columns: Int get() = super.spanCount()

    open fun getSpanCount(): Int = columns

    override fun spanCount(): Int = getSpanCount()

    /** The view type of the placeholder row at this index; -2 when there is none */
    open val Int.spanSize: Int get() = placeholderType(this)

    open fun placeholderType(i: Int): Int = -2

    open fun placeholderCount(): Int = 0

    open fun getExtraItemCount(): Int = 0

    open fun isSelectable() = false

    open fun isSectionEnabled() = false

    open fun showsEmptyInfo() = false

    open val isSearchEmpty: Boolean get() = searchQuery.isEmpty()

    fun matchesSearch(text: String?) = text?.contains(searchQuery, true) == true

    open val emptyTextResId: Int get() = super.emptyMessage()

    override fun emptyMessage(): Int = emptyTextResId

    open fun getEmptyLayoutId(): Int = com.dorderio.menus.R.layout.item_empty

    open fun getAddViewType(): Int = -4

    /**
     * A list whose extra items count an add slot besides the folders row, and whose add row has
     * its own view type (below the empty row's), shows that add row after the folders row.
     */
    fun hasAddRow() = getExtraItemCount() > 1 && getAddViewType() < com.dorderio.core.base.recycler.Recycler.EMPTY_VIEW

    override fun headerCount() = super.headerCount() + if (hasAddRow()) 1 else 0

    override fun headerViewType(index: Int) = if (index < super.headerCount()) super.headerViewType(index) else getAddViewType()

    /** The add row shows the list's empty-row layout */
    override fun getItemLayout(viewType: Int): Int = if (viewType == getAddViewType() && hasAddRow()) getEmptyLayoutId() else layoutIdFor(viewType)

    open fun layoutIdFor(viewType: Int): Int = super.itemLayout(viewType)

    override fun itemLayout(viewType: Int): Int = getItemLayout(viewType)

    open fun createElementViewHolder(view: View, viewType: Int): RecyclerViewHolder<T> = super.createViewHolder(view, viewType)

    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<T> =
        if (viewType == 0 || viewType == 3 || viewType == -2) createElementViewHolder(v, viewType) else super.createViewHolder(v, viewType)

    /** Called once the list's views exist */
    open fun initViews(savedInstanceState: Bundle?) {}

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)
        initViews(savedInstanceState)
    }

    open fun fetchItems(refresh: Boolean) = fetchItems(refresh, usesPagination())

    override fun requestItems(refresh: Boolean) = fetchItems(refresh)

    /** A fetch failed: the list stops waiting for it */
    fun refreshFailed() = hideProgress()

    val isVisibleToUser: Boolean get() = visibleToUser

    @get:JvmName("isEmptyList")
    val isEmpty: Boolean get() = isEmpty()

    val folderId: Long get() = folderId()

    fun displaySize(): android.graphics.Point = screenSize

    fun getAdapterPosition(index: Int) = toAdapterPosition(index)

    /** Shows [item] again in its row */
    fun updateItem(item: T) = notifyChanged(toAdapterPosition(items.indexOf(item)))

    /** Brand-kit fonts are shown with their styles; one row's state is toggled here */
    open fun refreshItemState(elementType: T) {}

    open fun showFontMenu(anchor: View, position: Int) {}

    /** Picked in the editor: the element is inserted into the design */
    val pickingMode: Boolean get() = brandKitContext.isEditor

    /** The design editor the picker lies over, if any */
    val editor: Activity? get() = if (brandKitContext.isEditor) activity else null

    /** The name of this list's kind for the upgrade prompt, e.g. "Logos" */
    val elementTypeName: String? get() = assetType.typeName.replaceFirstChar { it.uppercase() } + "s"

    fun checkOrPromptUpgrade(resource: String): Boolean = checkOrPromptUpgrade(false, resource)

    open fun selectElement(element: T) = selectElement(element, null)

    override fun onElementClick(item: T) = selectElement(item)

    fun addElement(item: T, with: T.() -> Unit) = item.add { it.with() }

    fun updateElement(item: T, with: T.() -> Unit) = item.update { it.with() }

    fun removeElement(item: T) = item.remove()

    fun editElementName(item: T, position: Int) = item.editName(position)

    /** Runs a row's loading work for the item bound at [position] */
    fun bindAction(position: Int, action: () -> Unit) = action()

    abstract inner class ElementViewHolder(v: View) : BrandKitElements<T>.ElementViewHolder(v) {
        open fun setFocused(focused: Boolean) {}

        override fun setFocusEnabled(enabled: Boolean) = setFocused(enabled)

        /** The list position of the item bound now */
        fun getCurrentPosition(): Int = itemPosition

        /** The bound item's list position while it is still in the list */
        fun getValidPosition(): Int? = itemPosition.takeIf { it in items.indices }
    }
}
