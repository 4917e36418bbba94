/*
 * A fragment that shows a grid of color swatches and reacts to taps on them. Its arguments are
 * read in onCreate and decide the list type, the brand kit context and an optional target palette.
 * In picker or selecting contexts, a short tap returns the color to the calling activity.
 * Otherwise a tap or long press opens a menu to copy the hex value, add the color to the palette
 * or remove it from recents, or it just copies the hex value. Palette update events keep both the
 * palette field and the stored argument in step.
 */
package com.dorderio.app.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.cardview.widget.CardView
import com.dorderio.app.Screen
import com.dorderio.app.fragments.editor.ColorsType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.addRecentColor
import com.dorderio.app.utilities.canUpgrade
import com.dorderio.app.utilities.isAllowed
import com.dorderio.app.utilities.isBrandKitUnlocked
import com.dorderio.app.utilities.isPremium
import com.dorderio.app.utilities.recentColors
import com.dorderio.app.utilities.showUpgradeDialog
import com.dorderio.app.utilities.showUpgradeOptions
import com.dorderio.app.utilities.test.colorPicker
import com.dorderio.app.utilities.usagePrefs
import com.dorderio.core.fragment.RecyclerFragment
import com.dorderio.core.util.toast
import com.dorderio.menus.R
import com.dorderio.core.base.ScreenType
import com.dorderio.core.base.hex as colorHex
import com.dorderio.core.base.dimenPx
import com.dorderio.core.base.dp
import com.dorderio.core.base.formatString
import com.dorderio.core.base.set as savePreference
import com.dorderio.core.util.indexArg as argOrdinal
import com.dorderio.core.util.args
import com.dorderio.core.util.dismiss
import com.dorderio.core.util.copyToClipboard
import org.json.JSONObject
import types.ColorListType
import com.dorderio.core.view.OptionsMenu

class Colors : RecyclerFragment<Int>() {
    override val screen: ScreenType = Screen.COLORS

    inner class ColorViewHolder(view: View) : ItemHolder(view, true) {
        private val cardView = itemView.findViewById<CardView>(R.id.cvCircle)

        override fun bind(position: Int, item: Int) {
            cardView.setCardBackgroundColor(item)
        }
    }

    /**
     * When false, a picked color is returned without being added to the recent colors.
     */
    var showBrandKitAndAddToRecent = true

    var type = ColorsType.RECENT

    var brandKitContext = BrandKitContext.defaultValue

    var palette: BrandKitPalette? = null

    /**
     * Set in onCreate from type, and decides whether the remove option appears in the menu.
     */
    var isRecent = true

    // A palette holds fewer than 6 colors before it is full
    fun canAddColorToPalette() =
            palette?.colors?.run { size < 6 && (!brandKitContext.isReadOnly || isAllowed("assets_manage")) } == true

    override fun onEmpty() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        showBrandKitAndAddToRecent = args.getBoolean("argShowBrandKitAndAddToRecent", showBrandKitAndAddToRecent)

        // The list type comes from an index argument into ColorsType.values(), so an index outside
        // that range throws.
        type = ColorsType.values()[argOrdinal]

        args.run {
            if (containsKey("argBrandKitContext"))
                brandKitContext = BrandKitContext.values()[getInt("argBrandKitContext")]

            // Parsed from the stored JSON on every creation, so updates written back by
            // onEventMainThread survive recreation.
            palette = getString("argPalette")?.let { BrandKitPalette(JSONObject(it)) }
        }

        isRecent = type == ColorsType.RECENT
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        if (useSwipeRefresh)
            setSwipeRefreshEnabled()

        // Each list type is handed to a matching colorPicker list entry along with the recycler
        // view; types without an entry skip this step.
        when (type) {
            ColorsType.RECENT -> colorPicker.colorList.recent

            ColorsType.DEFAULT -> colorPicker.colorList.more

            ColorsType.DESIGN, ColorsType.EXTRACTED -> colorPicker.colorList.inDesign

            else -> null
        }?.set(recyclerView)

        recyclerView.setPadding(dp(12), dp(8), dp(12), dp(8))
    }

    override val spanCount: Int
        get() = dp(2)

    /**
     * Width left after 24dp of side padding, divided by the width of one circle plus its margin on
     * both sides, using integer division. For example, 1000px of width with a 100px circle and
     * 10px margins gives 1000 / 120 = 8 columns.
     */
    override fun calculateColumnCount(): Int {
        val listWidth = windowSize.x - dp(24)
        val diameter = dimenPx(R.dimen.color_circle_diameter)

        return listWidth / (diameter + dimenPx(R.dimen.color_circle_margin) * 2)
    }

    /**
     * An explicit argColors list wins; without one, RECENT reads the stored recent colors and
     * every other type uses the default colors.
     */
    override val colorList: List<Int> get() =
        (args.getIntegerArrayList("argColors") ?: if (type == ColorsType.RECENT) recentColors() else ColorsType.defaultColors())

    override fun onItemClick(v: View, position: Int) {
        onColorItemClick(v, position, false)
    }

    override fun onItemLongClick(v: View, position: Int) {
        onColorItemClick(v, position, true)
    }

    fun onColorItemClick(v: View, position: Int, isLongClick: Boolean) {
        val color = items[position] as Int

        // A short tap in picker or selecting context ends the screen with the color as the "item"
        // extra. Long presses fall through to the menu branches.
        if (!isLongClick && (brandKitContext.isPicker || brandKitContext.isSelecting)) {
            if (showBrandKitAndAddToRecent)
                addRecentColor(color)

            activity?.run {
                dismiss()
                setResult(Activity.RESULT_OK, Intent().putExtra("item", color))
            }
            activity?.finish()
        } else if (canAddColorToPalette() || isRecent) {
            val hex = colorHex(color)

            activity?.let { a ->
                OptionsMenu(a, v).apply {
                    setTitles(
                            R.id.delete to R.string.remove
                    )

                    menuIds = intArrayOf(
                            R.id.copy,
                            R.id.add_to_brand_kit,
                            R.id.delete
                    )

                    inflate(R.menu.color)

                    menu.findItem(R.id.copy).let {
                        colorPicker.button.copy.set(it)
                        it.title = hex
                    }

                    if (canAddColorToPalette()) {
                        menu.findItem(R.id.add_to_brand_kit).let {
                            colorPicker.button.addToBrandKit.set(it)
                            // Safe to use !! here because canAddColorToPalette only returns true
                            // when palette is non-null. The title uses the palette name, or its id
                            // when there is no name.
                            it.title = formatString(R.string.add_to_s, palette!!.name ?: palette!!.id)
                        }
                    } else {
                        menu.removeItem(R.id.add_to_brand_kit)
                    }

                    if (isRecent)
                        colorPicker.button.remove.set(menu.findItem(R.id.delete))
                    else
                        menu.removeItem(R.id.delete)

                    setOnMenuItemClickListener { mi ->
                        when (mi.itemId) {
                            R.id.copy ->
                                activity?.copyToClipboard(hex, R.string.colors, R.string.color_copied_to_clipboard, R.string.error)

                            R.id.add_to_brand_kit -> {
                                // Premium users, or users who cannot upgrade, go on to the brand
                                // kit check; everyone else sees the upgrade options.
                                if (isPremium || !canUpgrade)
                                    if (isBrandKitUnlocked) {
                                        // A palette with a non-positive id is sent as null in the
                                        // add-color event.
                                        val paletteOrNull = if (palette!!.id > 0L) palette else null
                                        Event("cmdAddColorToBrandKit", null, color, null, paletteOrNull).post(0L)
                                    } else {
                                        toast(R.string.upgrade_now_to_unlock_brand_kit)
                                        activity.showUpgradeDialog("Add Brand Kit Colors")
                                    }
                                else
                                    showUpgradeOptions()
                            }

                            // The color is removed from the stored recent list and the list is
                            // saved, then every equal entry is removed from the shown items.
                            R.id.delete -> {
                                recentColors().run {
                                    remove(color)
                                    savePreference(usagePrefs, "userPrefsKeyRecentColors", this, ColorListType())
                                }

                                removeItems { it == color }
                            }
                        }

                        // Returning true marks the menu click as handled.
                        true
                    }

                    show()
                }
            }
        } else {
            activity?.copyToClipboard(colorHex(color), R.string.colors, R.string.color_copied_to_clipboard, R.string.error)
        }
    }

    override fun getItemLayoutId(position: Int) = R.layout.item_color

    override fun createViewHolder(view: View, viewType: Int) = ColorViewHolder(view)

    override fun isScrollable() = true

    override fun isHeaderEnabled() = false

    override val layoutId get() = R.layout.fragment_static_list

    private var viewCache: HashMap<Int, View>? = null

    /**
     * Found views are cached lazily by id. When the fragment has no view, null is returned and
     * nothing is cached.
     */
    override fun getCachedView(id: Int): View? {
        if (viewCache == null)
            viewCache = hashMapOf()

        var v = viewCache!![id]

        if (v == null) {
            v = view?.findViewById(id) ?: return null
            viewCache!![id] = v
        }

        return v
    }

    override fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared here so views from a destroyed layout are not handed out once the view is
        // created again.
        clearViewCache()
    }

    /**
     * Runs only when the fragment was given a palette, and only for an update whose palette id
     * matches the current palette. A removal drops both the argument and the field, which makes
     * canAddColorToPalette false.
     */
    fun onEventMainThread(event: Event) {
        when (event.name) {
            "cmdBrandKitPaletteUpdated" ->
                if (arguments?.containsKey("argPalette") == true) {
                    val updatedPalette = event.data as? BrandKitPalette

                    if (updatedPalette != null && updatedPalette.id == palette?.id) {
                        if (event.removed == true)
                            arguments?.remove("argPalette")
                        else
                            arguments?.putString("argPalette", updatedPalette.toJson().toString())

                        palette = if (event.removed == true) null else updatedPalette
                    }
                }
        }
    }
}
