/*
 * Lists a brand kit's images together with their folders. Items are cached in one companion map
 * keyed by asset type, company flag and folder id. Server entries become either folders or images.
 * The add tile opens PhotoPickerActivity with the picking flow's name, the kit context's ordinal
 * and the tapped type. Each uploaded media comes back through onPhotoUploaded as a new image, and
 * tapping a folder posts an event so the list opens it. BrandKitIcons keeps all of this and
 * changes only the screen, the asset type and the flow.
 */
package com.dorderio.app.fragments.library

import android.view.View
import android.widget.ImageView
import assets.BrandKitFolder
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.model.Asset
import com.dorderio.app.model.BrandKitImage
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media
import com.dorderio.core.base.ScreenType
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.menus.R
import org.jetbrains.anko.intentFor
import org.json.JSONObject

/**
 * The kit's images and their folders (BrandAssets' "Images" page). New images come from the
 * photo picker (LIBRARY_IMAGE) and are uploaded into the folder shown.
 */
open class BrandKitImages : BrandKitElementsWithPlaceholders<Asset>() {
    override val screen: ScreenType = Screen.BRAND_KIT_IMAGES

    override val assetType = BrandKitAssetType.IMAGE

    open val flow = MediaPickingFlow.LIBRARY_IMAGE

    override val pickingFlows get() = listOf(flow)

    override val cachedItems: List<Asset>?
        get() = cache["${assetType}_${brandKitContext.isCompany}_$folderId"]

    override fun cacheItems(items: List<Asset>) {
        // The map belongs to the companion, so every instance shares it and it outlives the
        // fragment.
        cache["${assetType}_${brandKitContext.isCompany}_$folderId"] = items
    }

    override fun addItem(name: String): Asset = BrandKitImage(name)

    /** The ADD tile leads the list whenever the user may add, whether or not the list holds items */
    override fun addItemCount() = if (cachedElements() != null && canManage && !isContentHidden() && searchQuery.isEmpty()) 1 else 0

    /**
     * Only entries whose type is FOLDER, in any letter case, become folders; every other entry,
     * whatever its type, is read as an image.
     */
    override fun itemParser(joItem: JSONObject): Asset =
        if (joItem.optString("type").equals("FOLDER", true)) BrandKitFolder(joItem) else BrandKitImage(joItem)

    override fun cloneItem(item: Asset): Asset = when (item) {
        is BrandKitFolder -> item.clone()
        is BrandKitImage -> item.clone()
        else -> BrandKitImage().also { it.readFrom(JSONObject().put("id", item.id).put("name", item.name).put("url", item.url)) }
    }

    override fun layoutIdFor(viewType: Int) = when (viewType) {
        0 -> R.layout.item_brand_kit_logo
        // The add tile takes its editing layout while the kit context is in editing mode.
        1, 2 -> if (brandKitContext.isEditing) R.layout.item_brand_kit_image_add_edit else R.layout.item_brand_kit_image_add
        else -> super.layoutIdFor(viewType)
    }

    override fun createElementViewHolder(view: View, viewType: Int): RecyclerViewHolder<Asset> =
        if (viewType == 0) ImageViewHolder(view) else super.createElementViewHolder(view, viewType)

    override fun onAddClick(type: String, elementType: BrandKitAssetType) {
        if (checkOrPromptUpgrade(resource = elementTypeName!!))
            startActivity(
                activity?.intentFor<PhotoPickerActivity>(
                    "argMediaPickingFlow" to flow.name,
                    "argBrandKitContext" to brandKitContext.ordinal,
                    "item" to type
                )
            )
    }

    /** A folder in the list opens (the list shows its contents); an image is selected */
    override fun selectElement(element: Asset) {
        if (element is BrandKitFolder)
            // The event carries this list's asset type, so the list of that type opens the folder
            // instead of selecting it.
            Event("cmdBrandKitElementSelected", null, brandKitContext.ordinal, null, element, assetType).post()
        else
            super.selectElement(element)
    }

    override fun onPhotoUploaded(media: Media, flow: MediaPickingFlow) {
        // The new image gets only the upload's url and media id from the media.
        addElement(BrandKitImage()) {
            url = media.url
            mediaId = media.mediaId
        }
    }

    inner class ImageViewHolder(view: View) : ElementViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.ivImage)
        val nameView: android.widget.TextView = view.findViewById(R.id.tvName)

        override fun bind(position: Int, item: Asset) {
            super.bind(position, item)
            nameView.text = item.name
            // Folders show a fixed folder icon, while other items load their thumbnail.
            if (item is BrandKitFolder) image.setImageResource(R.drawable.ic_folder_open_24dp)
            else loadImage(item.thumbnailUrl(), image)
        }
    }

    companion object {
        private val cache = HashMap<String, List<Asset>>()
    }
}

/** The kit's elements (icons, BrandAssets' "Elements" page) and their folders */
class BrandKitIcons : BrandKitImages() {
    override val screen: ScreenType = Screen.BRAND_KIT_ICONS

    override val assetType = BrandKitAssetType.ICON

    /**
     * Overriding flow changes pickingFlows and the picker intent at once, and the ICON asset type
     * gives icons their own cache keys.
     */
    override val flow = MediaPickingFlow.LIBRARY_ICON
}
