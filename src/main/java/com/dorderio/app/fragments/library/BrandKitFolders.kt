package com.dorderio.app.fragments.library

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import assets.BrandKitFolder
import com.dorderio.app.Screen
import com.dorderio.app.fragments.FolderDragListener
import com.dorderio.app.model.Event
import com.dorderio.app.model.folderContents
import com.dorderio.core.base.ScreenType
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.textInputDialog
import com.dorderio.core.util.toast
import com.dorderio.menus.R
import org.json.JSONObject

/**
 * The folders of a brand-kit list, shown in its folders row: open one (the list shows its
 * contents), make one, rename or remove it. The list's asset type comes as the "index" argument
 * (an ordinal of BrandKitAssetType), the folder shown as "argFolderId".
 */
class BrandKitFolders : BrandKitElementsWithPlaceholders<BrandKitFolder>() {
    override val screen: ScreenType = Screen.BRAND_KIT_FOLDERS

    override val assetType = BrandKitAssetType.FOLDER

    /** The folders row itself has no folders row. */
    override fun headerCount() = 0

    /** The asset type of the list these folders belong to */
    var contentType = BrandKitAssetType.IMAGE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            if (it.containsKey("index")) contentType = BrandKitAssetType.values()[it.getInt("index")]
            rootFolderId = it.getLong("argFolderId", 0L)
        }
    }

    /** A row made once its folders are cached (fetched for another list's row) shows them */
    override fun onRecyclerCreated(savedInstanceState: Bundle?) {
        if (!shouldRefreshOnCreate()) reloadFromCache()
    }

    override val cachedItems: List<BrandKitFolder>?
        get() = folderContents(brandKitContext)[folderId]

    override fun cacheItems(items: List<BrandKitFolder>) {
        folderContents(brandKitContext)[folderId] = items.toMutableList()
    }

    override fun addItem(name: String) = BrandKitFolder(name)

    /** Only folder entries: a folder's resources also hold its files */
    override fun itemParser(joItem: JSONObject) = if (joItem.optString("type").equals("FOLDER", true)) BrandKitFolder(joItem) else null

    override fun cloneItem(item: BrandKitFolder) = item.clone()

    override fun layoutIdFor(viewType: Int) = when (viewType) {
        0 -> R.layout.item_brand_kit_logo
        1, 2 -> R.layout.item_brand_kit_image_add
        else -> super.layoutIdFor(viewType)
    }

    override fun createElementViewHolder(view: View, viewType: Int): RecyclerViewHolder<BrandKitFolder> =
        if (viewType == 0) FolderViewHolder(view) else super.createElementViewHolder(view, viewType)

    /** Makes a folder in the folder shown; a folder needs a name */
    override fun onAddClick(type: String, elementType: BrandKitAssetType) {
        if (checkOrPromptUpgrade())
            textInputDialog(R.string.add_new, R.string.name) { name -> addFolder(name) }
    }

    /** Makes the folder [name]; an empty name is refused with a message */
    fun addFolder(name: String): Boolean {
        if (name.isBlank()) {
            toast(R.string.must_not_be_empty)
            return false
        }
        addElement(BrandKitFolder()) { this.name = name.trim() }
        return true
    }

    /** Opening a folder: the list of [contentType] shows its contents */
    override fun selectElement(element: BrandKitFolder) {
        Event("cmdBrandKitElementSelected", null, brandKitContext.ordinal, null, element, contentType).post()
    }

    /** The list these folders belong to went into another folder, was searched or was refreshed */
    override fun onEventMainThread(event: Event) {
        super.onEventMainThread(event)
        if (event.data != contentType || event.number != brandKitContext.ordinal) return
        when (event.name) {
            "cmdShowBrandKitFolders" -> {
                searchQuery = event.secondaryText.orEmpty() // the row follows its list's search
                if (rootFolderId != event.longValue || event.flag == true) {
                    rootFolderId = event.longValue
                    folderStack.clear()
                    reloadFromCache()
                    refreshItems()
                }
            }
            "cmdRefreshBrandKitFolders" -> { brandKitContext.setStale(assetType); refreshItems() } // the list was pulled: the row asks the server too
        }
    }

    /** The ADD tile leads the row whenever the user may make a folder, whether or not the row holds folders */
    override fun addItemCount() = if (cachedElements() != null && canManage && !isContentHidden() && searchQuery.isEmpty()) 1 else 0

    /** A folder tile: an item dragged from the list and dropped on it moves into the folder */
    inner class FolderViewHolder(view: View) : ElementViewHolder(view), FolderDragListener.DropTarget {
        val image: ImageView = view.findViewById(R.id.ivImage)
        val nameView: TextView = view.findViewById(R.id.tvName)

        init { view.setOnDragListener(FolderDragListener(this)) }

        override val parent: Any? get() = itemIndex()?.let { items.getOrNull(it) }
        override fun isFolder() = true
        override fun hoverScale() = 1.2f
        override fun highlightView(): View? = null

        override fun bind(position: Int, item: BrandKitFolder) {
            super.bind(position, item)
            image.setImageResource(R.drawable.ic_folder_open_24dp)
            nameView.text = item.name
        }
    }
}
