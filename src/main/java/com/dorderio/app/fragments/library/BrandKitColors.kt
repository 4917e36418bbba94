/*
 * Shows brand kit colors as a grid of circles, with loose colors first and then palette sections,
 * and lets managers add, edit, rename and remove colors and palettes. Each local change updates
 * the cached list, posts cmdBrandKitPaletteUpdated and then updates the adapter. Adding or editing
 * a color opens the color picker: editedColor and targetPalette are set before it opens, and
 * updateOrAddColor reads them when the result comes back. Requests that need palette rows
 * (pendingPalette, pendingColor, addPaletteRequested) are held in fields and finished in the
 * fetchItems callback once palettes are loaded.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.utilities.Analytics
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.cardview.widget.CardView
import brandkit.BrandKitColor
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.ColorPickerActivity
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.model.Event
import com.dorderio.app.model.cacheColors
import com.dorderio.app.model.cacheFlags
import com.dorderio.app.model.cachedColors
import com.dorderio.app.model.cachedPalettes
import com.dorderio.app.model.paletteItems
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.addToRecentColors
import com.dorderio.app.utilities.jsonBody
import com.dorderio.app.utilities.normalizedColor
import com.dorderio.app.utilities.test.brandKit
import com.dorderio.app.utilities.usesBrandKit
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.snackbar
import com.dorderio.core.util.textInputDialog
import com.dorderio.menus.R
import com.dorderio.core.util.copyToClipboard
import com.dorderio.core.util.log
import com.dorderio.core.view.OptionsMenu
import org.jetbrains.anko.intentFor
import org.json.JSONObject
import com.dorderio.core.base.hex as colorToHex
import com.dorderio.core.base.dimenPx
import com.dorderio.core.base.dp as dpToPx
import com.dorderio.core.base.hideKeyboard
import com.dorderio.core.util.setUniformPadding as applyPadding

class BrandKitColors : BrandKitPaletteElements() {

    override val screen = Screen.BRAND_KIT_COLORS

    /**
     * Returns the cached loose colors followed by the palette rows. If no colors are cached, it
     * falls back to the superclass list. If colors are cached but palettes are not, it returns
     * only the colors.
     */
    override val elementsWithPalettes: List<BrandKitColor>?
        get() {
            var list: List<BrandKitColor>? = getCachedElements()
            val paletteColors = cachedPalettes(brandKitContext)?.let { paletteItems(it, canManage) }

            if (list != null && paletteColors != null)
                list = list + paletteColors
            else if (list == null)
                list = super.elementsWithPalettes

            return list
        }

    /**
     * Palette to scroll to once the items are loaded, parsed from the "argPalette" argument as JSON.
     */
    var pendingPalette: BrandKitPalette? = null

    var targetPalette: BrandKitPalette? = null // Palette that a new color is added to
    var editedColor: BrandKitColor? = null // Color that the color picker result is applied to
    var initialColor: Int = 0

    var addPaletteRequested = false // Set when "Add palette" is clicked before the palettes are cached

    var pendingColor: Pair<Int, BrandKitPalette>? = null // Color to add once the palettes are loaded

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The argument is only read on first creation. After a recreation the field stays null, so
        // the scroll to the palette is not repeated.
        pendingPalette = if (savedInstanceState == null)
            arguments?.getString("argPalette")?.let { BrandKitPalette(JSONObject(it)) }
        else
            null

        // Managing is further limited to the management and editor contexts, even if the
        // superclass allowed it.
        canManage = canManage && (brandKitContext.isManagement() || brandKitContext.isEditor())

        // Falls back to 0 when no "item" argument is given. This value is the default colour the
        // picker opens with.
        initialColor = arguments?.getInt("item") ?: 0
    }

    override fun setupViews(savedInstanceState: Bundle?) {
        super.setupViews(savedInstanceState)
        // The 12dp on each side accounts for the 24dp that getColumnCount subtracts from the
        // display width.
        applyPadding(recyclerView, dpToPx(12))
    }

    override fun setItems(newItems: Collection<BrandKitColor>?) {
        val palette = pendingPalette

        // A palette id of 0 or less cannot match a palette row, so that request is dropped.
        // Otherwise it waits until the new items contain palette rows, then stores the position of
        // that palette's first non-section item for scrolling.
        if (palette != null) {
            if (palette.paletteId <= 0L)
                pendingPalette = null
            else if (newItems != null && newItems.any { it.paletteId > 0L }) {
                pendingScrollPosition = toAdapterPosition(newItems.indexOfFirst {
                    it.paletteId == palette.paletteId && it.type != "SECTION"
                })
                pendingPalette = null
            }
        }

        super.setItems(newItems)

        // While any request is pending, the palettes are fetched again so fetchItems can finish it once
        // the palette rows are there.
        if (addPaletteRequested || pendingColor != null || pendingPalette != null)
            fetchItems(false)
    }

    override fun isSectionEnabled() = true
    /**
     * Adds one extra adapter item, but only when the user can manage.
     */
    override fun getExtraItemCount() = if (canManage) 1 else 0

    override fun getColumnCount(): Int {
        // Columns are the padded width divided by one circle plus its margins on both sides,
        // rounded down. For example, 1008px of width with a 150px circle and 9px margins gives
        // 1008 / 168 = 6 columns.
        val populatedWidth = displaySize().x - dpToPx(24)
        val circleWidth = dimenPx(R.dimen.color_circle_diameter)

        return populatedWidth / (dimenPx(R.dimen.color_circle_margin) * 2 + circleWidth)
    }

    /**
     * View type -2 is the add-palette row, 0 is a single color, and 3 is a palette section header.
     * Any other type falls back to the superclass.
     */
    override fun getLayoutResource(viewType: Int) = when (viewType) {
        -2 -> R.layout.item_brand_kit_section_colors
        0 -> R.layout.item_color
        3 -> R.layout.item_brand_kit_palette
        else -> super.getLayoutResource(viewType)
    }

    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<BrandKitColor> = when (viewType) {
        -2 -> AddPaletteViewHolder(v)
        0 -> ColorViewHolder(v)
        3 -> PaletteViewHolder(v)
        else -> super.createViewHolder(v, viewType)
    }

    /**
     * Returns null for loose colors (paletteId 0 or less), when palettes are not cached, or when
     * no cached palette has that id.
     */
    fun findPalette(item: BrandKitColor): BrandKitPalette? {
        if (item.paletteId > 0L)
            return cachedPalettes(brandKitContext)?.find { it.paletteId == item.paletteId }
        return null
    }

    /**
     * The name typed into the dialog becomes a new section via addSection.
     */
    private fun addPalette() = textInputDialog(R.string.add_new_palette, R.string.name, inputType = 8192) { name ->
        addSection(name)
    }

    /**
     * Inserts a new item at its adapter position and keeps the cached lists in step.
     */
    override fun addElement(item: BrandKitColor) {
        var index: Int

        if (item.paletteId > 0L) {
            // For a palette color, counting starts at the first palette section row. If there is
            // none, the item is appended at the end. For managers, a non-section item is placed
            // one row later.
            index = items.indexOfFirst { it.type == "SECTION" && it.paletteId > 0L }

            if (index < 0)
                index = items.size
            else if (canManage && item.type != "SECTION")
                index++

            val palette = findPalette(item)!!
            val palettes = cachedPalettes(brandKitContext)!!
            val paletteIndex = cachedPalettes(brandKitContext)!!.indexOf(palette)

            // Each palette before the target adds its colors plus its section row. Example: the
            // first palette section is at 4 and the user can manage, so the start is 5. If the
            // target is the third palette and the first two hold 2 and 3 colors, the index is 5 +
            // 3 + 4 = 12.
            palettes.subList(0, paletteIndex).forEach {
                index += it.colors.size + 1 // The palette's colors and its section item
            }

            // Only items whose type is COLOR join the palette's color list, and they go at its
            // front.
            if (item.type.equals(BrandKitAssetType.COLOR.name, ignoreCase = true))
                palette.colors.add(0, item)

            // Reaching six colors rebinds the row just above the insert point, the section header,
            // so PaletteViewHolder hides its add button.
            if (palette.colors.size == 6)
                updateItem(index - 1)

            Event("cmdBrandKitPaletteUpdated", palette).send(0L)
        } else {
            // Loose colors also go at the front. At six colors, row 0 is refreshed, and the item
            // is inserted at adapter position 0.
            cachedColors(brandKitContext)?.add(0, item)

            if (cachedColors(brandKitContext)?.size == 6)
                notifyItemChanged(0)

            Event("cmdBrandKitPaletteUpdated", brandKitContext.defaultPalette()).send(0L)
            index = 0
        }

        insertItem(index, item, false)
    }

    override val assetType: BrandKitAssetType
        get() = BrandKitAssetType.COLOR

    override fun getCachedElements() = cachedColors(brandKitContext)

    override fun cacheItems(list: List<BrandKitColor>?) = cacheColors(brandKitContext, list)

    override fun parseItem(joItem: JSONObject) = BrandKitColor(joItem)

    override fun createAddItem(s: String) = BrandKitColor(s)

    override fun cloneItem(item: BrandKitColor) = item.clone()

    override fun addItems(position: Int, items: Collection<BrandKitColor>) {
        insertItems(position, items, false)
    }

    /**
     * Removes the color from its palette's list or from the loose colors, matching by id. If the
     * id is not found, removeAt(-1) throws, and the error is only logged.
     */
    override fun remove(item: BrandKitColor): BrandKitColor {
        val palette = findPalette(item)
        val list = palette?.colors ?: cachedColors(brandKitContext)
        var paletteRequiresAdd = false

        if (list != null) {
            try {
                list.removeAt(list.indexOfFirst { it.id == item.id })
            } catch (e: Throwable) {
                log(6, e)
            }

            // A size of 5 means the list now holds fewer than six colors, so its header row must
            // show the add control again.
            paletteRequiresAdd = list.size == 5 // This will result in an add item now
        }

        if (palette == null && paletteRequiresAdd) {
            notifyItemChanged(0)
        } else if (palette != null && paletteRequiresAdd) {
            // Rebinds the palette's section row if it can be found. Otherwise the whole adapter is
            // refreshed.
            val index = items.indexOfFirst {
                it.type == "SECTION" && it.paletteId == palette.paletteId
            }

            if (index > -1)
                updateItem(index)
            else
                notifyDataSetChanged()
        }

        Event("cmdBrandKitPaletteUpdated", palette ?: brandKitContext.defaultPalette()).send(0L)

        return removeItem(item, false)
    }

    override val placeholderCount: Int get() = 0

    /**
     * A clearing fetch reloads everything through fetchElements. Otherwise only palettes are
     * reloaded, and the callback then finishes any waiting requests.
     */
    override fun fetchItems(clear: Boolean) {
        if (clear)
            fetchElements(clear, false)
        else
            brandKitContext.load(BrandKitAssetType.PALETTE, activity) { success ->
                if (success) {
                    cacheFlags(this).setStale(false)
                    // On success, the cache is marked fresh and the list is rebuilt from the
                    // cached palettes. A failure is only reported while the screen is active.
                    updateItems(paletteItems(cachedPalettes(brandKitContext)!!, canManage))
                } else if (isActive)
                    onFetchFailed()

                hideProgress()

                if (addPaletteRequested) {
                    // The flag is cleared before the check, so one click opens the dialog at most
                    // once. The dialog only opens if palettes are now cached.
                    addPaletteRequested = false

                    if (cachedPalettes(brandKitContext) != null)
                        addPalette()
                }

                val pending = pendingColor

                // A waiting color takes priority: the list scrolls to its palette and the color is
                // added. A waiting palette scroll is handled only when no color is waiting.
                if (pending != null) {
                    scrollTo(toAdapterPosition(items.indexOfFirst {
                        it.paletteId == pending.second.paletteId && it.type != "SECTION"
                    }))
                    updateOrAddColor(pending.first)
                    pendingColor = null
                } else {
                    val palette = pendingPalette

                    if (palette != null) {
                        scrollTo(toAdapterPosition(items.indexOfFirst {
                            it.paletteId == palette.paletteId && it.type != "SECTION"
                        }))
                        pendingPalette = null
                    }
                }
            }
    }

    override val isUsageEnabled get() = usesBrandKit()

    override val hasSearchBar get() = false

    override fun updateSection(item: BrandKitColor, holder: ElementViewHolder?, name: String) {
        Analytics.track("Update library palette")

        // Sends a renamed clone in a PATCH request. The cached palette and the section item are
        // renamed only in the request's callback.
        val palette = findPalette(item)!!
        val update = palette.clone()

        update.name = name

        val body = jsonBody(update.toJson())

        FirestarterK<Any>(
            activity, BrandKitAssetType.PALETTE.endpoint(brandKitContext.isCompany()) + "/" + palette.id, body,
            brandKitContext.apiHost(), method = MethodType.PATCH
        ) {
            palette.name = name
            item.name = name
            Event("cmdBrandKitPaletteUpdated", palette).send(0L)
        }
    }

    override fun removeSection(item: BrandKitColor) {
        Analytics.track("Remove library palette")

        val palette = findPalette(item)!!

        // The palette is removed from the cache and the list is refreshed in the DELETE request's
        // callback.
        FirestarterK<Any>(
            activity, BrandKitAssetType.PALETTE.endpoint(brandKitContext.isCompany()) + "/" + palette.id,
            env = brandKitContext.apiHost(), method = MethodType.DELETE
        ) {
            cachedPalettes(brandKitContext)?.remove(palette)
            refresh()
        }
    }

    override fun selectElement(item: BrandKitColor) {
        // In editor and picker contexts, the screen is dismissed before the selection event is
        // posted.
        if (ensureAccess(true)) {
            if (brandKitContext.isEditor() || brandKitContext.isPicker())
                dismiss()

            Event("cmdBrandKitElementSelected", obj = item, brandKitContext = brandKitContext).send(0L)
        }
    }

    /**
     * Replaces the cached color with the same id in its palette or in the loose list. A missing id
     * makes the index -1, and the resulting error is only logged.
     */
    override fun set(i: Int, item: BrandKitColor): BrandKitColor {
        val palette = findPalette(item)
        val list = palette?.colors ?: cachedColors(brandKitContext)

        if (list != null) {
            try {
                list[list.indexOfFirst { it.id == item.id }] = item
            } catch (e: Throwable) {
                log(6, e)
            }
        }

        Event("cmdBrandKitPaletteUpdated", palette ?: brandKitContext.defaultPalette()).send(0L)

        return setItem(i, item, false)
    }

    override fun pickNewElement(type: String, elementType: BrandKitAssetType) {
        if (ensureAccess()) {
            // Clearing both fields makes the picker result become a new loose color.
            editedColor = null
            targetPalette = null

            showColorPicker(initialColor)
        }
    }

    fun showColorPicker(color: Int = initialColor) {
        // The picker is passed the editor context that matches whether this brand kit belongs to a
        // company or a user, as an enum ordinal. It is started with request code 9103, which
        // onActivityResult checks.
        val pairs = arrayOf<Pair<String, Any?>>(
            "argShowBrandKitAndAddToRecent" to false,
            "item" to color,
            "argDisableNoColorOption" to true,
            "argBrandKitContext" to (if (brandKitContext.isCompany()) BrandKitContext.EDITOR_COMPANY_ASSETS else BrandKitContext.EDITOR_USER_ASSETS).ordinal
        )

        startActivityForResult(activity?.intentFor<ColorPickerActivity>(*pairs), 9103)
    }

    /**
     * A long click copies the color or shows its name, a click selects it or, for managers, shows the options menu.
     */
    fun onItemClick(v: View, position: Int, isLongClick: Boolean) {
        // Checks are made in order. A click in the editor context selects the color. A click in
        // the picker context returns it to the calling activity. Managers get the options menu.
        // Other long clicks copy the hex, and a plain click shows the name or the hex.
        val item = items[position]

        if (ensureAccess(!isLongClick)) {
            if (!isLongClick && brandKitContext.isEditor()) {
                val selectedColor = item.color

                Event("cmdColorSelected", number = selectedColor, obj = item).send(0L)

                selectElement(item)
            } else if (!isLongClick && brandKitContext.isPicker()) {
                addToRecentColors(item.color)
                activity?.run {
                    hideKeyboard(this@BrandKitColors)
                    // The picked color is returned under "item", the same extra that the color
                    // picker result is read from.
                    setResult(Activity.RESULT_OK, Intent().putExtra("item", item.color))
                }
                activity?.finish()
            } else if (canManage) {
                val activity = activity ?: return
                val popup = OptionsMenu(activity, v)

                popup.fill(
                    R.id.edit_name to if (!item.name.isNullOrEmpty()) R.string.edit_name else R.string.add_name,
                    R.id.edit to R.string.edit,
                    R.id.delete to R.string.remove
                )
                popup.visibleIds = intArrayOf(R.id.copy, R.id.edit_name, R.id.delete)
                popup.inflate(R.menu.brand_kit_color)

                // The copy entry shows the color's hex value as its title.
                popup.menu.findItem(R.id.copy).title = item.hex

                popup.setOnMenuItemClickListener { menuItem ->
                    when (menuItem.itemId) {
                        R.id.copy -> activity.copyToClipboard(
                            item.hex, R.string.colors, R.string.color_copied_to_clipboard, R.string.error
                        )
                        R.id.edit_name -> nameItem(item)
                        R.id.edit -> {
                            // Editing sets editedColor, so the picker result updates this item
                            // instead of creating a new one.
                            editedColor = item
                            targetPalette = findPalette(item)

                            showColorPicker(item.color)
                        }
                        R.id.delete -> removeElement(item)
                    }
                    true
                }

                popup.show()
            } else if (isLongClick) {
                activity?.let {
                    it.copyToClipboard(item.hex, R.string.colors, R.string.color_copied_to_clipboard, R.string.error)
                }
            } else {
                // A color with no name is shown as its hex string.
                v.snackbar(if (!item.name.isNullOrEmpty()) item.name!! else colorToHex(item.color))
            }
        }
    }

    override fun onItemClick(v: View, position: Int) = onItemClick(v, position, false)
    override fun onItemLongClick(v: View, position: Int) = onItemClick(v, position, true)

    /**
     * Applies the color to [editedColor] if set, else adds it to [targetPalette] or to the colors outside palettes.
     */
    fun updateOrAddColor(colorCode: Int) {
        // The incoming code is normalized first. Then either the edited color is updated, or a new
        // item is created in the target palette's colors or in the cached loose colors.
        val newColor = normalizedColor(colorCode)

        val current = editedColor

        if (current != null) {
            updateElement(current) { updateColor(newColor) }
        } else {
            val item = BrandKitColor()
            val list = targetPalette?.colors ?: getCachedElements()

            // The palette id is set in both the first block and the update block. It is 0 when
            // there is no target palette.
            createElement(item, list, { paletteId = targetPalette?.paletteId ?: 0L }) {
                paletteId = targetPalette?.paletteId ?: 0L
                updateColor(newColor)
            }
        }
    }

    override fun onEventMainThread(event: Event) {
        // If a palette is given but no palette rows are listed yet, the color is stored in
        // pendingColor and a refresh is started, and fetchItems adds it later. Otherwise the list
        // scrolls to the palette's section, or to the top for loose colors, and the color is added
        // straight away.
        if (event.type == "cmdAddColorToBrandKit") {
            val color = event.number
            val palette = event.obj as? BrandKitPalette

            editedColor = null
            targetPalette = palette

            if (palette != null && (isEmpty() || items.none { it.paletteId > 0L })) {
                // Palettes are not listed yet, so add the color once they are loaded
                pendingColor = color to palette
                refresh()
                return
            }

            if (palette != null) {
                val index = items.indexOfFirst { it.paletteId == palette.paletteId && it.type == "SECTION" }

                scrollTo(toAdapterPosition(index))
            } else
                scrollTo(0)

            updateOrAddColor(color)
        } else
            super.onEventMainThread(event)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 9103) {
            // The keyboard is hidden whatever the result. Only RESULT_OK adds the color, using 0
            // if the "item" extra is absent.
            hideKeyboard(this)

            if (resultCode == Activity.RESULT_OK)
                updateOrAddColor(data?.getIntExtra("item", 0) ?: 0)
        }
    }

    // region VIEW HOLDERS

    inner class ColorViewHolder(view: View) : ViewHolder(view, true) {

        val vgCircle: CardView = view.findViewById(R.id.cvCircle)

        override fun onBind(position: Int, item: BrandKitColor) {
            // The circle's card background is the item's color.
            vgCircle.setCardBackgroundColor(item.color)
        }
    }

    inner class PaletteViewHolder(view: View) : SectionViewHolder(view) {

        val bAdd: View = view.findViewById(R.id.bAdd)

        init {
            // Clicking add targets this header's palette and opens the picker with the default
            // color.
            onClick(bAdd) { item ->
                if (ensureAccess(feature = "Brand Kit Palettes")) {
                    editedColor = null
                    targetPalette = findPalette(item)

                    showColorPicker()
                }
            }
            // The button starts hidden. onBind shows it only for managers when the palette is
            // found and has fewer than six colors.
            bAdd.visibility = View.INVISIBLE
        }

        override fun onBind(position: Int, item: BrandKitColor) {
            super.onBind(position, item)

            val palette = findPalette(item)

            if (palette != null)
                brandKit.colorList.button.addToPalette.set(bAdd, palette.name)
            else
                brandKit.colorList.button.add.set(bAdd)

            bAdd.visibility = if (canManage && palette != null && palette.colors.size < 6)
                View.VISIBLE
            else
                View.INVISIBLE
        }
    }

    inner class AddPaletteViewHolder(view: View) : StaticViewHolder(view) {

        init {
            val bAddPalette = view.findViewById<View>(R.id.bAddPalette)
            brandKit.colorList.button.addPalette.set(bAddPalette)
            // If palettes are cached, the name dialog opens at once. Otherwise the flag is set,
            // and a refresh is started only when idle, because a load already running reaches
            // fetchItems and handles the flag.
            bAddPalette.setOnClickListener {
                if (ensureAccess(feature = "Brand Kit Palettes")) {
                    if (cachedPalettes(brandKitContext) != null)
                        addPalette()
                    else if (isIdle()) {
                        addPaletteRequested = true

                        refresh()
                    } else
                        addPaletteRequested = true
                }
            }
        }
    }

    // endregion

}
