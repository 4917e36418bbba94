/*
 * Shows a brand kit's logos as a grid that can include placeholder and add cells, and lets the
 * user pick or upload new logos. Whether the add cells appear depends on canPickPhotos, which
 * reads the brand kit mode, the search query and the editor. Tapping an add cell opens
 * PhotoPickerActivity once the upgrade check passes. The uploaded media then comes back through
 * onPhotoUploaded and becomes a new Logo. Loaded lists are cached per folder in logoCache.
 */
package com.dorderio.app.fragments.library

import android.view.View
import android.widget.ImageView
import com.dorderio.core.base.ScreenType
import com.dorderio.core.base.dp
import brandkit.Logo
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.model.Media
import com.dorderio.app.model.logoCache
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.menus.R
import org.jetbrains.anko.intentFor
import org.json.JSONObject

class BrandKitLogos : BrandKitElementsWithPlaceholders<Logo>() {
    override val screen: ScreenType = Screen.BRAND_KIT_LOGOS

    /**
     * Every condition must hold, so an active search or shared kit alone hides the picking cell.
     */
    override fun canPickPhotos() = !brandKitContext.isEditing && !brandKitContext.isShared && searchQuery.isEmpty() &&
        brandKitContext.isEditor && editor != null

    override fun addItem(name: String) = Logo(name)

    override fun itemParser(joItem: JSONObject) = Logo(joItem)

    override val pickingFlows = listOf(MediaPickingFlow.LIBRARY_LOGO)
    override val logoPickingFlows = listOf(MediaPickingFlow.LIBRARY_LOGO)

    override fun cloneItem(item: Logo) = item.clone()

    override fun selectElement(element: Logo) {
        selectElement(element, MediaPickingFlow.LIBRARY_LOGO)
    }

    /**
     * Only slot 0, and only while picking is allowed, gets its own type, chosen by read-only mode;
     * every other slot gets -2, which createElementViewHolder and layoutIdFor hand to the base
     * class.
     */
    override fun placeholderType(i: Int) = if (canPickPhotos() && i == 0)
        if (brandKitContext.isReadOnly) 20 else 22
    else
        -2

    /**
     * The picking cell plus one fixed extra: 2 when picking is allowed, otherwise 1.
     */
    override fun getExtraItemCount() = (if (canPickPhotos()) 1 else 0) + 1

    /**
     * A non-empty base count gains one extra slot (3 becomes 4), but 0 stays 0; with placeholders
     * hidden nothing is reserved.
     */
    override fun placeholderCount(): Int = if (brandKitContext.showsPlaceholders) {
        val count = super.placeholderCount()
        if (count > 0) count + 1 else count
    } else
        0

    /**
     * Without placeholders the empty state means nothing matched, so the no-results text is used.
     */
    override val emptyTextResId: Int
        get() = if (brandKitContext.showsPlaceholders) super.emptyTextResId else R.string.no_results

    override fun createElementViewHolder(view: View, viewType: Int): RecyclerViewHolder<Logo> {
        return when (viewType) {
            -2 -> super.createElementViewHolder(view, viewType)
            0 -> ViewHolder(view)
            else -> super.createElementViewHolder(view, viewType)
        }
    }

    /**
     * Type 0 is a logo cell, which uses the edit layout only when the user can manage and is
     * editing; types 1 and 2 are the raster and SVG add cells.
     */
    override fun layoutIdFor(viewType: Int) = when (viewType) {
        -2 -> super.layoutIdFor(viewType)
        0 -> if (canManage && brandKitContext.isEditing) R.layout.item_brand_kit_logo_edit else R.layout.item_brand_kit_logo
        1 -> if (brandKitContext.isEditing) R.layout.item_brand_kit_image_add_edit else R.layout.item_brand_kit_image_add
        2 -> if (brandKitContext.isEditing) R.layout.item_brand_kit_svg_add_edit else R.layout.item_brand_kit_svg_add
        else -> super.layoutIdFor(viewType)
    }

    override fun onAddClick(type: String, elementType: BrandKitAssetType) {
        // "ADD_EXTRA" is the SVG path; any other type needs elementTypeName to be set, since it is
        // force-unwrapped.
        val resource = if (type == "ADD_EXTRA") "SVG Logo" else elementTypeName!!

        if (checkOrPromptUpgrade(resource = resource))
            startActivity(
                activity?.intentFor<PhotoPickerActivity>(
                    "argMediaPickingFlow" to MediaPickingFlow.LIBRARY_LOGO.name,
                    "argBrandKitContext" to brandKitContext.ordinal,
                    "item" to type
                )
            )
    }

    override fun onPhotoUploaded(media: Media, flow: MediaPickingFlow) {
        // The flow argument is not used here; a blank Logo is filled from the uploaded media and
        // added.
        addElement(Logo()) { updateFrom(media) }
    }

    override val cachedItems: List<Logo>?
        get() = brandKitContext.logoCache[folderId]

    override fun cacheItems(items: List<Logo>) {
        brandKitContext.logoCache[folderId] = items
    }

    override val assetType = BrandKitAssetType.LOGO

    inner class ViewHolder(view: View) : NamedElementViewHolder(view, true) {
        val image = view.findViewById<ImageView>(R.id.ivImage)
        /**
         * Padding in pixels, 8dp while editing and 4dp otherwise, fixed when the holder is
         * created.
         */
        val imageSize = dp(if (brandKitContext.isEditing) 8 else 4)

        override fun bind(position: Int, item: Logo) {
            super.bind(position, item)

            val padding = imageSize
            val modification: ImageView.() -> Unit = { setPadding(padding, padding, padding, padding) }
            // Loading goes through bindAction for this position, with the padding applied to the
            // image view as it loads.
            bindAction(position) { item.loadInto(image, modification) }
        }
    }
}
