/*
 * Shows a brand kit's fonts as a grid of font-family tiles, with the kit's colours screen embedded
 * above them as a child fragment. Loading runs in a fixed order: `fetchItems` waits for
 * `Fonts.loadFonts`, then defers to the base class, whose results pass through `setItems`
 * filtering before `ViewHolder.bind` loads each typeface asynchronously. Tapping a family toggles
 * a list of its TTF styles, and `selectedFonts` remembers which families are open across
 * rebinding. New fonts arrive through bus events (`cmdFontSelected`, `cmdFileUploaded`), which
 * lead to `uploadFont`, and upload progress events drive the `flProgress` overlay.
 */
package com.dorderio.app.fragments.library

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import keys.ScreenKeys as ScreenKey
import com.dorderio.core.base.resString as resourceString
import com.dorderio.core.util.withArgs
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.BrandKitFont
import com.dorderio.app.model.Event
import com.dorderio.app.model.getBrandKitFonts
import com.dorderio.app.model.getCacheEntry
import com.dorderio.app.model.setBrandKitFontFamilies
import com.dorderio.app.model.setBrandKitFonts
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.isUserSignedIn
import com.dorderio.app.utilities.test.brandKit
import com.dorderio.app.utilities.toFontFamilyAndStyle
import com.dorderio.app.utilities.toFontStyle
import com.dorderio.app.utilities.toFontStyleName
import com.dorderio.app.utilities.toastError
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.inflate
import com.dorderio.core.view.ProgressBar
import com.dorderio.menus.R
import com.dorderio.core.util.toolbarActivity as findToolbarActivity
import com.dorderio.core.util.isAttached
import kotlin.collections.listOf
import kotlin.collections.first
import com.dorderio.app.model.FontFamily
import model.UploadProgress
import org.json.JSONObject
import com.dorderio.core.view.OptionsMenu
import kotlin.math.max

class BrandKit : BrandKitElementsWithPlaceholders<BrandKitFont>() {
    override val screen: Screen
        get() = Screen.BRAND_KIT

    override val assetType get() = BrandKitAssetType.FONT

    override val storedFonts get() = getBrandKitFonts(brandKitContext)

    override val mediaPickingFlows: List<MediaPickingFlow> =
        listOf(MediaPickingFlow.LIBRARY_LOGO, MediaPickingFlow.LIBRARY_ICON)

    /**
     * Only signed-in users can hit the limit, and they hit it when no fonts are available, when
     * the kit's stored fonts are null, or when the base class says so.
     */
    override val hasReachedLimit: Boolean
        get() = isUserSignedIn() && (Fonts.availableFonts.isEmpty() || getBrandKitFonts(brandKitContext) == null || super.hasReachedLimit)

    /**
     * Tiles are about 240 px wide: a 1080 px screen gives 1080 / 240 = 4 columns, and a screen
     * under 240 px gives 0, which `max` raises to 1.
     */
    override val columns: Int
        get() = max(1, screenSize.x / 240)

    // Font families whose styles are currently shown
    val selectedFonts = LinkedHashSet<BrandKitFont>()

    override fun isSelectable() = false

    override fun isSectionEnabled() = true

    override val isSearchEmpty: Boolean
        get() = searchQuery.isEmpty()

    /**
     * An active search collapses the grid to a single column, turning results into a plain list.
     */
    override fun getSpanCount() = when {
        !isSearchEmpty -> 1
        brandKitContext.isCompany -> 4
        else -> 3
    }

    override val Int.spanSize: Int
        get() {
            // While searching, every index maps to -2. Otherwise company kits map indices 0–2 and
            // other kits map 0–1 to their own values, and later indices fall back to -2.
            if (getSpanCount() == 1) return -2

            return if (brandKitContext.isCompany) {
                when (this) {
                    0 -> 20
                    1 -> 21
                    2 -> 24
                    else -> -2
                }
            } else {
                when (this) {
                    0 -> 22
                    1 -> 23
                    else -> -2
                }
            }
        }

    override fun getItemLayout(viewType: Int) = when (viewType) {
        0 -> R.layout.item_brand_kit_font_family
        1 -> R.layout.item_brand_kit_font_add
        -2 -> R.layout.item_brand_kit_section_fonts
        else -> super.getItemLayout(viewType)
    }

    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<BrandKitFont> = when (viewType) {
        -2 -> HeaderViewHolder(v, resourceString(R.string.fonts))
        0 -> ViewHolder(v)
        else -> super.createViewHolder(v, viewType)
    }

    override fun createItem(text: String) = BrandKitFont("", text)

    /**
     * Tiles of type `ADD` or `ADD_EXTRA` pass their type on to `pickNewElement`. A position
     * outside `items` does nothing.
     */
    override fun onItemClick(v: View, position: Int) {
        // The add tiles add a font; a font's row shows or hides its styles.
        val type = items.getOrNull(position)?.type
        if (type == "ADD" || type == "ADD_EXTRA")
            pickNewElement(type)
        else
            items.getOrNull(position)?.let { refreshItemState(it) }
    }

    /** A font's more button (shown to users who can manage the kit) opens the font menu */
    override fun showOptions(v: View, index: Int) = showFontMenu(v, index)

    /**
     * The matching font family is found by name and unflagged before the base removal runs. Then,
     * if something was removed and stored fonts exist, the stored font families are rebuilt from
     * the stored fonts so the two lists stay consistent.
     */
    override fun remove(item: BrandKitFont): BrandKitFont {
        Fonts.fontFamilies.firstOrNull { it.name == item.name }?.setAddedToBrandKit(brandKitContext, false)
        return super.remove(item).also {
            if (it != null && getBrandKitFonts(brandKitContext) != null) {
                setBrandKitFontFamilies(brandKitContext, brandKitContext.toFontFamilies(getBrandKitFonts(brandKitContext)!!))
            }
        }
    }

    /**
     * Both parameters are ignored: the dialog only receives the kit context's ordinal. Nothing
     * opens without a toolbar activity.
     */
    override fun showFontSources(type: String, elementType: BrandKitAssetType) {
        findToolbarActivity()?.let { activity ->
            val dialog = DialogScreen.FONT_SOURCES.create()
            dialog.withArgs("argBrandKitContext" to brandKitContext.ordinal)
            activity.showDialog(dialog)
        }
    }

    /**
     * Passing `!in selectedFonts` makes this a toggle: an open family closes and a closed one
     * opens. Nothing happens when the fragment is detached or the row's holder isn't currently
     * bound as a `ViewHolder`.
     */
    override fun refreshItemState(elementType: BrandKitFont) {
        if (isAttached())
            (recyclerView.findViewHolderForAdapterPosition(getAdapterPosition(items.indexOf(elementType))) as? ViewHolder)?.let {
                it.setExpanded(elementType, elementType !in selectedFonts)
            }
    }

    override fun setItems(items: Collection<BrandKitFont>?) {
        // Expansion state is cleared first because the incoming list replaces the items it
        // referred to.
        selectedFonts.clear()
        super.setItems(
            // Logo and icon fonts are left out, as are fonts that don't match the search
            items?.filter { font ->
                !font.isLogoFont && !font.isIconFont && (isSearchEmpty || matchesSearch(font.name) ||
                    font.styles.any { it.format == "ttf" && matchesSearch(it.url.toFontStyle().toFontStyleName()) })
            }
        )
    }

    /**
     * The base fetch starts only after the font catalogue has loaded, and it is skipped entirely
     * on failure.
     */
    override fun fetchItems(refresh: Boolean) {
        Fonts.loadFonts(activity) { loaded ->
            if (refresh) {
                // On refresh, the colours screen's cache entry for this kit (the key ends in
                // `_company_0` or `_user_0`) gets timestamp 0, so the embedded colours screen also
                // reloads.
                getCacheEntry(ScreenKey.from(Screen.BRAND_KIT_COLORS) + '_' + (if (brandKitContext.isCompany) "company" else "user") + "_0").setTimestamp(0L)
            }
            if (!loaded) {
                refreshFailed()
                // The error toast is shown only while the page is visible; the failed state is
                // recorded either way.
                if (isVisibleToUser)
                    toastError()
            } else
                super.fetchItems(refresh)
        }
    }

    /**
     * Edits are made on a clone so the listed item isn't changed until it is saved.
     */
    override fun copyItem(item: BrandKitFont) = item.clone()

    override fun saveItems(items: List<BrandKitFont>) {
        setBrandKitFonts(brandKitContext, items)
    }

    /** The kit's colours (the colours screen, refreshed with this page) are shown above its fonts */
    override val layoutId: Int get() = R.layout.fragment_brand_kit

    override fun initViews(savedInstanceState: Bundle?) {
        super.initViews(savedInstanceState)
        // Registers this list in `brandKit.fontList`.
        brandKit.fontList.set(recyclerView)
        // After recreation the child fragment manager restores the colours fragment, so it is
        // added only when it is missing; otherwise a second copy would stack in `flColors`.
        // `commitNowAllowingStateLoss` attaches it immediately, even after state has been saved.
        if (childFragmentManager.findFragmentById(R.id.flColors) == null)
            childFragmentManager.beginTransaction().replace(R.id.flColors, Screen.BRAND_KIT_COLORS.create().withArgs("argBrandKitContext" to brandKitContext.ordinal)).commitNowAllowingStateLoss()
    }

    override fun showFontMenu(anchor: View, position: Int) {
        // The item is captured when the menu opens, so "remove" acts on that font even if the list
        // changes while the menu is showing.
        val item = items[position]

        activity?.let { activity ->
            OptionsMenu(activity, anchor, Gravity.END).let { menu ->
                menu.setItemTitles(R.id.delete to R.string.remove)
                menu.inflate(R.menu.brand_kit_font)
                brandKit.button.remove.set(menu.menu.findItem(R.id.delete))
                menu.setOnMenuItemClickListener {
                    if (it.itemId == R.id.delete)
                        removeElement(item)
                    // Every menu click is reported as handled, including items other than delete.
                    true
                }
                menu.show()
            }
        }
    }

    /**
     * Shows an indeterminate overlay, then adds the font through `Fonts.addFont`. This happens
     * only when stored fonts exist and an activity is available.
     */
    fun uploadFont(url: String, label: String, styles: String, isDefault: Boolean) {
        view?.findViewById<FrameLayout>(R.id.flProgress)?.visibility = View.VISIBLE
        view?.findViewById<ProgressBar>(R.id.progressBarUpload)?.isIndeterminate = true

        getBrandKitFonts(brandKitContext)?.let {
            activity?.let { activity ->
                Fonts.addFont(activity, brandKitContext, url, label, styles, isDefault) {
                    if (it != null) {
                        // Existing rows with the same family name are updated in place rather than
                        // duplicated. An empty list is reloaded in full, and otherwise the new
                        // font goes to the top.
                        val dupes = items.filter { font -> font.name == it.name }
                        if (dupes.isNotEmpty())
                            dupes.forEach { dupe -> updateItem(dupe) }
                        else if (isEmpty)
                            refreshItems()
                        else
                            add(0, it)
                    }

                    // The overlay is hidden whether or not a font came back.
                    view?.findViewById<FrameLayout>(R.id.flProgress)?.visibility = View.GONE
                }
            }
        }
    }

    override fun onEventMainThread(event: Event) {
        super.onEventMainThread(event)

        when (event.command) {
            "cmdBrandKitItemsUpdated" -> {
                // Only refreshes when the update concerns fonts, this page's asset type.
                if (event.data == assetType)
                    refreshItems()
            }
            "cmdFontSelected" -> {
                if (activity != null && !activity!!.isFinishing && isAttached()) {
                    (event.data as? FontFamily)?.let {
                        // Uses the first entry of the family's file map as the URL, joins the
                        // styles with ", ", and marks the font as not default.
                        uploadFont(it.files.values.first(), it.name, it.styles.joinToString(), false)
                    }
                }
            }
            "cmdFileUploadProgress" -> {
                if (activity != null && !activity!!.isFinishing) {
                    (event.data as? UploadProgress).let {
                        view?.findViewById<FrameLayout>(R.id.flProgress)?.visibility = View.VISIBLE
                        view?.findViewById<ProgressBar>(R.id.progressBarUpload)?.progress = it?.progress ?: 0
                        view?.findViewById<ProgressBar>(R.id.progressBarUpload)?.isIndeterminate = it?.isIndeterminate == true
                    }
                }
            }
            "cmdFileUploaded" -> {
                if (activity != null && !activity!!.isFinishing && isAttached()) {
                    view?.findViewById<FrameLayout>(R.id.flProgress)?.visibility = View.GONE
                    // `secondaryText` is split into family and style, and `text` is the uploaded
                    // URL. Both must be non-null, and uploads arriving here are marked as default.
                    event.secondaryText!!.toFontFamilyAndStyle().let { uploadFont(event.text!!, it.first, it.second, true) }
                }
            }
            "cmdFileUploadFail" -> {
                if (activity != null && !activity!!.isFinishing)
                    view?.findViewById<FrameLayout>(R.id.flProgress)?.visibility = View.GONE
            }
        }
    }

    inner class ViewHolder(view: View) : ElementViewHolder(view) {
        val progressBar: View = itemView.findViewById(R.id.progressBar)
        val tvFontFamily: TextView = itemView.findViewById(R.id.tvFontFamily)
        val llStyles: ViewGroup = itemView.findViewById(R.id.llStyles)

        /**
         * The label names a style only when the family has exactly one TTF style and that style
         * isn't Regular. One TTF style "Bold" on "Inter" gives "Inter Bold"; two TTF styles give
         * "Inter".
         */
        override fun bind(position: Int, item: BrandKitFont) {
            super.bind(position, item)

            val defaultStyle = item.styles.singleOrNull { it.format == "ttf" }?.let { it.name.ifEmpty { it.url.toFontStyle() }.toFontStyleName() }
            val style = item.fileUrl("regular").toFontStyle()

            tvFontFamily.text = if (defaultStyle == null || defaultStyle == "Regular") item.name else item.name + " " + defaultStyle
            // The typeface is cleared and the spinner shown before the async load. The position
            // check in the callback keeps a recycled holder from receiving another row's typeface.
            tvFontFamily.typeface = null
            progressBar.visibility = View.VISIBLE
            activity?.let { activity ->
                Fonts.loadTypeface(activity, brandKitContext.toFontFamilies(listOf(item)).first(), style) {
                    if (getCurrentPosition() == position) {
                        progressBar.visibility = View.INVISIBLE
                        tvFontFamily.typeface = it
                    }
                }
                // Reapplies the remembered open or closed state, because a recycled holder would
                // otherwise show the previous row's styles.
                setExpanded(item, item in selectedFonts)
            }
        }
        override fun setFocused(focused: Boolean) = Unit

        /**
         * Records the state in `selectedFonts`, then rebuilds the style rows from scratch on every
         * call, so repeated calls never duplicate rows.
         */
        fun setExpanded(item: BrandKitFont, expand: Boolean) {
            if (expand)
                selectedFonts += item
            else
                selectedFonts -= item

            llStyles.removeAllViews()

            if (expand) {
                getValidPosition()?.let { position ->
                    val list = items[position]

                    list.styles.forEach { style ->
                        if (style.format == "ttf") {
                            val variant = style.name.ifEmpty { style.url.toFontStyle() }.toFontStyleName()
                            val styleView = llStyles.inflate<View>(R.layout.font_style)
                            val progressBar: View = styleView.findViewById(R.id.progressBar)
                            val tvFontFamily: TextView = styleView.findViewById(R.id.tvFontFamily)
                            tvFontFamily.text = list.name
                            tvFontFamily.typeface = null
                            styleView.findViewById<TextView>(R.id.tvStyle).text = variant

                            // If the activity is gone, the whole method returns, and only the rows
                            // added so far remain.
                            val a = activity ?: return
                            Fonts.loadTypeface(a, brandKitContext.toFontFamilies(listOf(list)).first(), variant) { typeface ->
                                if (getCurrentPosition() == position) {
                                    progressBar.visibility = View.INVISIBLE
                                    tvFontFamily.typeface = typeface
                                }
                            }
                            llStyles.addView(styleView)
                        }
                    }
                }
            }
        }
    }

    override fun onPause() {
        // Pending font loads are stopped before the fragment pauses, so their callbacks don't
        // touch views that are no longer active.
        Fonts.stopLoading(requireActivity())
        super.onPause()
    }

    override fun parseItem(joItem: JSONObject) = BrandKitFont(joItem)
}
