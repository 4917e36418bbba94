/*
 * Lists Google font families in a recycler, filtered by a selected language and a search query,
 * and lets the user add or remove each family from a brand kit with a switch on each row.
 * refreshFromNetwork loads the brand kit context. It then works out a kit status for each font
 * that lacks one on a background thread, and back on the UI thread it stops the refresh and
 * reapplies the current search. Rows read those cached statuses when bound. Toggling a switch
 * calls Fonts.addFont or sends a DELETE request, and the switch is turned back when either fails.
 * The expandedFonts set is shared by binding and attach callbacks, so a family keeps its expanded
 * or collapsed style list when its row is rebound.
 */
package com.dorderio.app.activity

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Event
import com.dorderio.app.model.brandKitFonts
import com.dorderio.app.model.saveFonts
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.canUsePremium
import com.dorderio.app.utilities.isBrandKitEnabled
import com.dorderio.app.utilities.showSubscriptionPrompt
import com.dorderio.app.utilities.test.googleFontPicker
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.inflate
import com.dorderio.core.util.onTextChanged
import com.dorderio.core.util.runAsync
import com.dorderio.core.util.showKeyboard
import com.dorderio.core.util.textString
import com.dorderio.core.util.toast
import com.dorderio.menus.R
import com.google.android.material.snackbar.Snackbar
import com.dorderio.core.util.isOnline
import kotlin.text.contains
import fonts.GoogleFont
import java.net.HttpURLConnection
import kotlinx.android.synthetic.main.activity_google_fonts.*
import kotlin.collections.minus
import com.dorderio.core.base.colorOf as colorFor
import com.dorderio.core.base.dp as dpToPx
import com.dorderio.core.base.formatString
import com.dorderio.core.base.resString as stringRes

class GoogleFontsActivity : RecyclerActivity<GoogleFont>() {
    /**
     * Families whose style rows are shown; only setExpanded changes it, while bind and
     * onItemViewAttached read it to restore the state.
     */
    val expandedFonts = mutableSetOf<GoogleFont>()

    /**
     * Replaced in onCreate when the intent carries a context; every status lookup, kit request and
     * save below is keyed on it.
     */
    private var brandKitContext: BrandKitContext = BrandKitContext.default
    override fun initRecycler(bundle: Bundle?) {
        super.initRecycler(bundle)

        googleFontPicker.textField.search.set(etSearch)

        val padding = dpToPx(4)
        recyclerView.setPadding(padding, padding, padding, padding)

        // Each edit of the search field reruns the filter with the new text.
        etSearch.onTextChanged { s, _, _, _ ->
            filterFonts(s.toString())
        }

        etSearch.showKeyboard()
    }

    public override fun refreshFromNetwork() {
        // The progress indicator is requested only when hasMorePages returns false.
        brandKitContext.load(
            activity = this,
            callback = { success ->
                if (success) {
                    // Fonts whose status for this context is still null, meaning no status has
                    // been worked out for them yet.
                    val unused = Fonts.allFonts().filter { it.getBrandKitStatus(brandKitContext) == null }
                    // Copied into a local so the background block reads one fixed reference.
                    val kitContext = brandKitContext

                    // When every font already has a status, the refresh ends at once on the
                    // current thread with no background work.
                    if (unused.isNotEmpty())
                        runAsync {
                            // Works out the brand kit status of the fonts that have none yet
                            val brandKitFonts = kitContext.brandKitFonts
                            for (font in unused) {
                                // A null kit list gives a null match, so the status is false.
                                // Example: variants [regular, 700] against kit styles [regular,
                                // 700, italic] leave an empty difference, so the status is true.
                                val brandKitFont = brandKitFonts?.firstOrNull { it.family == font.family }
                                // A family counts as in the kit only if the kit has a font with
                                // the same family and the set difference of its variant names
                                // against the kit's style names is empty.
                                font.setBrandKitStatus(kitContext, brandKitFont != null
                                        && font.variantNames.minus(brandKitFont.styles.map { it.name }).isEmpty())
                            }
                            // stopRefresh and filterFonts touch views, so they run back on the UI
                            // thread after the loop.
                            runOnUiThread {
                                stopRefresh()
                                filterFonts()
                            }
                        }
                    else
                        stopRefresh().also { filterFonts() }
                } else {
                    // On a failed load only the refresh stops; the list is not filtered again.
                    stopRefresh()
                }
            }, showProgress = !hasMorePages()
        )
    }

    /**
     * True when no fonts are loaded, when any font lacks a status, or when brand kits are enabled
     * but kit fonts are not loaded; && binds tighter than ||, so the last test is the pair
     * together.
     */
    override fun hasMorePages() = Fonts.allFonts().run {
        isEmpty() || any { it.getBrandKitStatus(brandKitContext) == null }
                || isBrandKitEnabled && brandKitContext.brandKitFonts == null
    }

    override fun defaultItems() = Fonts.allFonts().let { fonts ->
        val selectedLanguage = Fonts.selectedLanguage

        // "ALL" returns every font; any other value keeps fonts whose categories contain that
        // language.
        if (selectedLanguage == "ALL")
            fonts
        else
            fonts.filter { it.categories.contains(selectedLanguage) }
    }

    /**
     * The default argument reads the current search text. Matching is case-insensitive within the
     * language-filtered list, so "rob" keeps "Roboto".
     */
    fun filterFonts(query: String = etSearch.textString()) {
        if (query.isEmpty())
            showItems()
        else {
            val results = defaultItems().filter { it.name.contains(query, true) }

            showItems(results)
        }
    }

    override fun onItemViewAttached(v: View, i: Int) {
        val item = items[i]

        // Adapter positions are shifted by one when a header is shown, so item 0 maps to adapter
        // position 1. If the holder is not found or is not this ViewHolder, nothing happens.
        val expand = recyclerView.findViewHolderForAdapterPosition((if (hasHeader()) 1 else 0) + i) as? ViewHolder
        // Passes the stored state, so each attach keeps the family expanded or collapsed as it
        // was.
        expand?.setExpanded(item, item in expandedFonts)
    }

    override fun createViewHolder(v: View, i: Int): RecyclerViewHolder<GoogleFont> = ViewHolder(v)

    override fun getItemLayoutId(viewType: Int) = R.layout.item_google_font_family

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (intent.hasExtra("argBrandKitContext"))
            // The extra holds an ordinal into BrandKitContext.values(); the -1 default is never
            // read because hasExtra is checked first.
            brandKitContext = BrandKitContext.values()[intent.getIntExtra("argBrandKitContext", -1)]

        setTitle(R.string.google_fonts)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val res = super.onCreateOptionsMenu(menu)

        val language = Fonts.selectedLanguage

        // The language item's title names the current language; the subtitle is cleared when "ALL"
        // is selected.
        menu?.findItem(R.id.language)?.let { item ->
            item.title = formatString(R.string.font_language_s, Fonts.getLanguageName(language))
            googleFontPicker.button.language.set(item)
        }

        setSubtitle(if (language == "ALL") null else Fonts.getLanguageName(language))

        return res
    }

    fun onEventMainThread(e: Event) {
        // A new language clears the search text and shows the unfiltered items again.
        if (e.name == "cmdFontLanguageSelected") {
            etSearch?.setText(null as String?)
            showItems()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem) = if (item.itemId == R.id.language) {
        Fonts.showLanguagePicker(this, etSearch, null)
        true
    } else {
        super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        // Drops this activity's listener from Fonts before the pause completes.
        Fonts.clearListener(this)

        super.onPause()
    }

    override fun getMenuId() = R.menu.language

    override fun getLayoutResId() = R.layout.activity_google_fonts

    inner class ViewHolder(view: View) : ItemViewHolder(view) {
        // Set while the switch is changed from code, so the listener skips that change
        private var suppressListener = false

        private val progressBar = view.findViewById<View>(R.id.progressBar)
        private val fontNameView = view.findViewById<TextView>(R.id.tvFontFamily)
        private val stylesContainer = view.findViewById<ViewGroup>(R.id.llStyles)
        private val enabledSwitch = view.findViewById<CompoundButton>(R.id.sEnabled)

        init {
            // The flow for a user toggle: the premium check, then add when checked or remove when
            // unchecked, with the switch turned back on any failure.
            enabledSwitch.setOnCheckedChangeListener { button, isChecked ->
                if (suppressListener) {
                    // The flag covers only one callback: the first change after it is set clears
                    // it.
                    suppressListener = false
                    return@setOnCheckedChangeListener
                }
                // Toggles are acted on only when canModify is true.
                if (this@GoogleFontsActivity.canModify) {
                    // Turning a family on without premium unchecks the switch and shows the
                    // subscription prompt instead of adding.
                    if (isChecked && !canUsePremium()) {
                        suppressListener = true
                        button.isChecked = false

                        this@GoogleFontsActivity.showSubscriptionPrompt("Add Google font")
                    } else {
                        val context = this@GoogleFontsActivity
                        // When the holder no longer has a valid position, the toggle is dropped.
                        val item = items[validListPosition() ?: return@setOnCheckedChangeListener]

                        if (isChecked) {
                            showProgress()

                            Analytics.logEvent("Add Google font", mapOf("family" to item.family))

                            // The family's file entries are passed as pairs, and showFeedback is
                            // false. A null font means the add failed, so the switch goes back to
                            // off.
                            Fonts.addFont(context, this@GoogleFontsActivity.brandKitContext, item.family, item.files.map { it.key to it.value }, showFeedback = false) { font ->
                                if (font != null)
                                    toast(R.string.done)
                                else {
                                    suppressListener = true
                                    button.isChecked = false
                                }

                                // Ends the progress started above in both outcomes.
                                stopRefresh()
                            }
                        } else {
                            // Removing needs the loaded kit fonts; when they are null the switch
                            // stays off and no request is sent.
                            val fonts = this@GoogleFontsActivity.brandKitContext.brandKitFonts

                            if (fonts != null) {
                                val font = fonts.firstOrNull { it.family == item.family }

                                if (font != null) {
                                    showProgress()

                                    Analytics.logEvent("Remove Google font", mapOf("family" to font.family))

                                    // DELETE goes to the font asset path of this kit plus the font
                                    // id, using the context's API host and token.
                                    FirestarterK<Any>(context, BrandKitAssetType.FONT.path(this@GoogleFontsActivity.brandKitContext.id) + "/${font.id}", env = this@GoogleFontsActivity.brandKitContext.apiHost(), brandKitToken = this@GoogleFontsActivity.brandKitContext.token, method = MethodType.DELETE) {
                                        // Only 204 No Content counts as success; any other status,
                                        // 200 included, turns the switch back on and shows an
                                        // error.
                                        if (it.statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
                                            // On success the cached status becomes false, the font
                                            // leaves the local list, the normalized list is saved
                                            // and an update event is posted.
                                            item.setBrandKitStatus(this@GoogleFontsActivity.brandKitContext, false)

                                            fonts.remove(font)
                                            this@GoogleFontsActivity.brandKitContext.saveFonts(this@GoogleFontsActivity.brandKitContext.normalize(fonts))

                                            Event("cmdBrandKitItemsUpdated", BrandKitAssetType.FONT).post(0L)

                                            toast(R.string.done)
                                        } else {
                                            suppressListener = true
                                            button.isChecked = true

                                            showSnackbar(
                                                    "${stringRes(R.string.could_not_access_your_brand_kit)}\n" +
                                                            stringRes(if (isOnline(context)) R.string.please_try_again_soon else R.string.please_check_your_connection),
                                                    Snackbar.LENGTH_INDEFINITE,
                                            colorFor(context, R.color.error),
                                                    stringRes(android.R.string.ok)
                                            )
                                        }

                                        stopRefresh()
                                    }
                                } else {
                                    // The family is not in the kit, so there is nothing to delete;
                                    // the switch is turned back on and an error is shown.
                                    suppressListener = true
                                    button.isChecked = true
                                    showSnackbar(R.string.could_not_access_your_brand_kit, Snackbar.LENGTH_INDEFINITE, colorFor(context, R.color.error), android.R.string.ok)
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Records the state first and then rebuilds the style rows from scratch, so collapsing
         * leaves the container empty.
         */
        fun setExpanded(font: GoogleFont, expanded: Boolean) {
            if (expanded)
                expandedFonts.add(font)
            else
                expandedFonts.remove(font)

            stylesContainer.removeAllViews()

            if (expanded) {
                // With no valid position the state is still recorded, but no rows are built.
                val position = validListPosition() ?: return

                val item = items[position]

                val fonts = Fonts
                val list = arrayListOf<GoogleFont>()

                // Variants for which getVariant returns null are skipped. Example: variants
                // [regular, italic] where italic gives null produce one row.
                for (s in item.variantNames) {
                    val font = item.getVariant(s, false)
                    if (font != null) {
                        val element = font
                        list.add(element)
                    }
                }

                for (font in list) {
                    val v = stylesContainer.inflate<View>(R.layout.font_style)

                    val progressBar = v.findViewById<View>(R.id.progressBar)
                    val tvFontFamily = v.findViewById<TextView>(R.id.tvFontFamily)
                    tvFontFamily.text = font.family
                    v.findViewById<TextView>(R.id.tvStyle).text = font.name

                    // The typeface loads asynchronously; if the holder has moved to another
                    // position by then, the result is dropped.
                    fonts.loadTypeface(this@GoogleFontsActivity, font) {
                        if (position != listPosition())
                            return@loadTypeface

                        progressBar.visibility = View.INVISIBLE
                        tvFontFamily.typeface = it
                    }

                    stylesContainer.addView(v)
                }
            }
        }

        override fun bind(position: Int, item: GoogleFont) {
            val font = item

            googleFontPicker.button.expand.set(itemView, font.name)
            googleFontPicker.button.use.set(enabledSwitch, font.name)

            suppressListener = true
            // The switch state uses the cached status first. Otherwise it works out the kit match
            // as in refreshFromNetwork, and a null result shows unchecked.
            enabledSwitch.isChecked = (font.getBrandKitStatus(this@GoogleFontsActivity.brandKitContext)
                    ?: this@GoogleFontsActivity.brandKitContext.brandKitFonts?.firstOrNull { it.family == font.family }?.let { brandKitFont ->
                        font.variantNames.minus(brandKitFont.styles.map { it.name }).isEmpty()
                    }) == true
            // Cleared again in case setting isChecked did not change the value and so never fired
            // the listener.
            suppressListener = false

            fontNameView.text = font.name
            // Clearing the typeface and showing the progress bar keeps a reused row from showing
            // the previous family's typeface while the new one loads.
            fontNameView.typeface = null
            progressBar.visibility = View.VISIBLE

            Fonts.loadTypeface(this@GoogleFontsActivity, font) {
                if (listPosition() != position)
                    return@loadTypeface

                progressBar.visibility = View.INVISIBLE
                fontNameView.typeface = it
            }

            // Reapplies the stored expansion so a rebound row shows the same style list as before.
            setExpanded(font, font in expandedFonts)
        }
    }
}
