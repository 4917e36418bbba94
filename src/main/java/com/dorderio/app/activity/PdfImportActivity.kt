/*
 * Lets the user resolve fonts that a PDF import flagged as missing or unsafe before the import
 * runs. Everything is keyed by the PDF URL passed in as the activity item: the flagged font lists
 * and a JSON replacement map are read from preferences. Each flagged font gets a row with brand
 * kit, Google and upload buttons, and a per-row FontAction records what was chosen. A button
 * stores its row in replacingPosition and opens a picker, whose event or upload result returns
 * through onEventMainThread, may first add the font to the brand kit, and ends in
 * mapFontReplacement. Once no row is left at NONE, or the user taps the header's skip or swap
 * option, startPdfImport stores the choice, starts PdfImportService and finishes.
 */
package com.dorderio.app.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.dorderio.app.utilities.Analytics
import config.AppStrings
import com.dorderio.app.DialogScreen
import com.dorderio.app.activity.main.FontPickerActivity
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Event
import com.dorderio.app.model.brandKitFamilies
import com.dorderio.app.model.brandKitFonts
import com.dorderio.app.network.NotificationService
import com.dorderio.app.network.PdfImportService
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.confirmWithCheckbox
import com.dorderio.app.utilities.fileNameFromUrl
import com.dorderio.app.utilities.fontVariantName
import com.dorderio.app.utilities.fontWeightName
import com.dorderio.app.utilities.parseFontFileName
import com.dorderio.app.utilities.pickFontFile
import com.dorderio.app.utilities.preferences
import com.dorderio.app.utilities.test.importPdf
import com.dorderio.app.utilities.uploadPickedFontFile
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.anyDenied
import com.dorderio.core.util.requestPermissionsIfNeeded
import com.dorderio.core.util.startServiceCompat
import com.dorderio.core.util.toast
import com.dorderio.core.util.toasterCustom
import com.dorderio.core.util.toasterResource
import com.dorderio.menus.R
import com.google.gson.reflect.TypeToken
import com.dorderio.core.util.logInfo as logMessage
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.notificationManager
import org.jetbrains.anko.startActivity
import org.json.JSONObject
import selection.FontSelection
import selection.FontVariantSelection
import com.dorderio.core.util.tint
import com.dorderio.core.base.colorOf as color
import com.dorderio.core.base.colorError
import com.dorderio.core.base.dp
import com.dorderio.core.base.formatString as formattedString
import com.dorderio.core.base.isFlagSet as getBoolean
import com.dorderio.core.util.readObject as getList
import com.dorderio.core.base.getString
import com.dorderio.core.base.set as putBoolean
import com.dorderio.core.base.set as putString
import com.dorderio.core.base.resString as string
import java.util.ArrayList

class PdfImportActivity : RecyclerActivity<String>() {
    /**
     * The choice made for one font row. It is saved across recreation by ordinal, so reordering or
     * inserting constants changes what a saved state restores to.
     */
    private enum class FontAction {
        NONE, REPLACE_WITH_BRAND_KIT, REPLACE_WITH_GOOGLE, UPLOAD_FILE
    }

    /**
     * Set in onCreate from the activity item and used as the suffix of every per-PDF preferences
     * key read or written here.
     */
    private lateinit var url: String
    /**
     * Maps a flagged font name to an object with "family" and "variant" keys. Every change is
     * written back to preferences as one whole string.
     */
    private lateinit var fontReplaceMap: JSONObject
    private lateinit var fonts: List<String>
    private lateinit var notEmbeddedFonts: List<String>
    private lateinit var missingFonts: List<String>
    private lateinit var unsafeFonts: List<String>

    /**
     * Parallel to fonts: index i holds the action of row i. mapFontReplacement indexes both this
     * list and items with the same position.
     */
    private val fontActions = ArrayList<FontAction>()
    /**
     * The row whose picker is open, or -1 before any button is tapped. Picker events and the file
     * result read it later, so it is carried across recreation.
     */
    private var replacingPosition = -1
    /**
     * True when the brand kit holds a font that is neither default nor placeholder. When false,
     * rows hide the brand kit button, and fonts that are already matched start as
     * REPLACE_WITH_GOOGLE.
     */
    private var userHasFonts = false
    /**
     * Set when fontActions came from saved state, so setItems keeps the restored userHasFonts
     * instead of recomputing it.
     */
    private var fontActionsRestored = false

    override fun getLayoutResId() = R.layout.activity_pdf_import
    /**
     * The two negative view types are option rows handled by OptionsViewHolder. For -2 the layout
     * depends on whether any font was reported as not embedded.
     */
    override fun getItemLayoutResId(viewType: Int) = when (viewType) {
        -1 -> R.layout.item_help_missing_characters_replace
        -2 -> if (notEmbeddedFonts.isNotEmpty()) R.layout.item_help_missing_fonts else R.layout.item_help_missing_characters
        else -> R.layout.item_pdf_font
    }

    override fun getLeadingCount() = 1
    /**
     * Adds one to the inherited margin only when no font was reported as not embedded.
     */
    override fun getBottomMargin(): Int {
        var margin = super.getBottomMargin()
        if (notEmbeddedFonts.isEmpty()) margin++
        return margin
    }

    override fun initRecycler(savedInstanceState: Bundle?) {
        super.initRecycler(savedInstanceState)

        importPdf.fontList.set(recyclerView)
    }

    override fun getFooterItems() = fonts

    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<String> =
        if (viewType != -2 && viewType != -1) ViewHolder(v) else OptionsViewHolder(v)

    /**
     * Builds fontActions before the adapter binds, because bind reads fontActions[position] for
     * every font row.
     */
    override fun setItems(items: Collection<String>?) {
        val userFonts = brandKitFonts(BrandKitContext.current())

        if (userFonts != null) {
            // Only a fresh start computes the flag. A restored value from onCreate is kept.
            if (!fontActionsRestored) userHasFonts = userFonts.any { !it.isDefault && !it.isPlaceholder }

            // Fonts that are already mapped or exist in the brand kit get a replacement action, the rest none
            if (fontActions.isEmpty()) fonts.mapTo(fontActions) { font ->
                if (fontReplaceMap.has(font) || userFonts.any { it.fontName?.equals(font, ignoreCase = true) == true })
                    if (userHasFonts) FontAction.REPLACE_WITH_BRAND_KIT else FontAction.REPLACE_WITH_GOOGLE
                else
                    FontAction.NONE
            }
        } else if (fontActions.isEmpty()) {
            fonts.mapTo(fontActions) { FontAction.NONE }
        }

        super.setItems(items)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // replacingPosition goes through savedReplacingPosition rather than the Bundle, and
        // onCreate reads it back after super.onCreate.
        savedReplacingPosition = replacingPosition
        super.onSaveInstanceState(outState)
        // Actions are stored as enum ordinals in list order; onCreate turns them back with
        // FontAction.values().
        outState.putIntegerArrayList("FONT_ACTIONS", ArrayList<Int>().apply {
            fontActions.forEach { this += it.ordinal }
        })
        outState.putBoolean("USER_HAS_FONTS", userHasFonts)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Restoring runs before super.onCreate, so fontActions is already non-empty and
        // fontActionsRestored is set when setItems runs.
        savedInstanceState?.getIntegerArrayList("FONT_ACTIONS")?.let { actions ->
            FontAction.values().let { allActions ->
                actions.forEach {
                    this.fontActions += allActions[it]
                }

                fontActionsRestored = true
            }
        }

        // Without saved state this is false; setItems then computes it from the brand kit.
        userHasFonts = savedInstanceState?.getBoolean("USER_HAS_FONTS") == true

        super.onCreate(savedInstanceState)
        replacingPosition = savedReplacingPosition

        // The activity item must be the PDF URL; a null item throws here.
        url = item!!

        // A PDF with no stored map starts from an empty JSON object.
        fontReplaceMap = JSONObject(preferences.getString("prefsKeyPdfFontReplaceMapForUrl_$url", "{}")!!)
        notEmbeddedFonts = preferences.getList("prefsKeyPdfNotEmbeddedFontsForUrl_$url", object : TypeToken<List<String>>() {})
        missingFonts = preferences.getList("prefsKeyPdfMissingFontsForUrl_$url", object : TypeToken<List<String>>() {})
        unsafeFonts = preferences.getList("prefsKeyPdfUnsafeFontsForUrl_$url", object : TypeToken<List<String>>() {})
        // Missing and unsafe fonts are merged without repeats, keeping first order. For example,
        // missing [A, B] and unsafe [B, C] give rows [A, B, C].
        fonts = (missingFonts + unsafeFonts).distinct()

        // Remove the import notification
        val notificationId = NotificationService.getNotificationId(url)
        // While PdfImportService is listed as active, the cancel is sent to it as an intent;
        // otherwise the notification manager cancels the ID directly.
        if (PdfImportService::class.java.name in NotificationService.activeServices) {
            startServiceCompat(this, intentFor<PdfImportService>("NotificationService:Internal:CANCEL_NOTIFICATION" to notificationId))
        } else {
            notificationManager.cancel(notificationId)
        }
        val padding = dp(8)
        recyclerView.setPadding(padding, padding, padding, padding)

        setTitle(preferences.getString("prefsKeyNameForUrl_$url"))
    }

    override fun refreshFromNetwork() {
        // Loads the brand kit fonts. The adapter is refreshed only on success, but loading is
        // marked complete either way.
        BrandKitContext.current().fetchAssets(BrandKitAssetType.FONT, this) { success: Boolean ->
            if (success) refreshAdapter()
            onLoadComplete()
        }
    }

    override fun hasRefreshButton() = true

    /**
     * Reports more to load while brandKitFonts returns null for the current brand kit.
     */
    override fun hasMorePages() = brandKitFonts(BrandKitContext.current()) == null

    override fun setRefreshing(refreshing: Boolean) {
        super.setRefreshing(refreshing)
        setLoadingVisibility(if (refreshing) View.VISIBLE else View.GONE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 9003 is the result of the font file picker; cancelled picks are ignored.
        if (requestCode == 9003 && resultCode == Activity.RESULT_OK) {
            // The row index travels with the upload and comes back in the cmdFileUploaded event
            // data, so the result lands on the row that started it.
            uploadPickedFontFile(this, data, Bundle().apply {
                putInt("index", replacingPosition)
            })
        }
    }

    fun onEventMainThread(event: Event) {
        if (event.type == "cmdFontSelected") {
            when (val data = event.data) {
                is FontSelection -> {
                    // Handled only for the current brand kit and when no other receiver has set
                    // handled to true. Otherwise the branch falls through without mapping.
                    if (event.target === BrandKitContext.current() && event.handled != true) {

                        val familyName = data.family.name
                        val variantName = fontWeightName(data.variant, false)


                        // A Google family is mapped directly with the brand kit action, without
                        // checking or adding it to the brand kit.
                        if (data.family.isGoogle) {
                            mapFontReplacement(replacingPosition, FontAction.REPLACE_WITH_BRAND_KIT, familyName, variantName)
                        } else {
                            // The font counts as present only if a brand kit font has this family
                            // and a variant with the same name. Otherwise the picked variant's
                            // file is added first.
                            val brandKitFont = brandKitFonts(BrandKitContext.current())?.any { font ->
                                font.family == familyName && font.variants.any { it.name == variantName }
                            } == true

                            if (brandKitFont)
                                mapFontReplacement(replacingPosition, FontAction.REPLACE_WITH_BRAND_KIT, familyName, variantName)
                            else
                                addFontToBrandKitAndReplace(replacingPosition, FontAction.REPLACE_WITH_BRAND_KIT, data.family.variants[data.variant]!!, familyName, variantName)
                        }

                        return
                    }
                }
                // The Google font picker sends the family with its files: its styles are the picked variants.
                is com.dorderio.app.model.FontFamily -> onEventMainThread(Event(event.name, FontVariantSelection(data.name, data.styles, data.files) as Any?))
                is FontVariantSelection -> {
                    val familyName = data.name
                    // Only the first picked variant is used, along with the first file in
                    // data.fonts.
                    val variantName = data.variantNames.first()

                    val brandKitFont = brandKitFonts(BrandKitContext.current())?.any { font ->
                        font.family == familyName && font.variants.any { it.name == variantName }
                    } == true

                    if (brandKitFont)
                        mapFontReplacement(replacingPosition, FontAction.REPLACE_WITH_GOOGLE, familyName, variantName)
                    else
                        addFontToBrandKitAndReplace(replacingPosition, FontAction.REPLACE_WITH_GOOGLE, data.fonts.values.first(), familyName, variantName)
                    return
                }
            }
        } else if (event.type == "cmdFileUploaded") {
            // Family and variant come from the uploaded file's URL, and event.name is passed as
            // the font URL.
            val (family, variant) = parseFontFileName(event.url!!)

            // Uses the index stored with the upload, falling back to the current
            // replacingPosition. Font loading is skipped for uploaded files.
            addFontToBrandKitAndReplace((event.data as Bundle).getInt("index", replacingPosition), FontAction.UPLOAD_FILE, event.name!!, family, variant, true)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == 5002) {
            // 5002 is the storage permission asked for before picking a font file. An empty
            // result, as on a cancelled request, does nothing.
            if (anyDenied(grantResults)) {
                toast(this, formattedString(R.string.s_needs_access_to_your_external_storage_for_you_to_upload_a_font, AppStrings.appName()))
            } else if (grantResults.isNotEmpty()) {
                pickFontFile(this)
            }
        }
    }

    inner class ViewHolder(v: View) : BaseHolder(v) {
        val name: TextView = v.findViewById(R.id.tvName)
        val replacementName: TextView = v.findViewById(R.id.tvReplacementName)
        val brandKitButton: ImageView = v.findViewById(R.id.bReplaceWithBrandKitFont)
        val googleButton: ImageView = v.findViewById(R.id.bReplaceWithGoogleFont)
        val uploadButton: ImageView = v.findViewById(R.id.bUploadFont)

        val brandKitContainer: View = v.findViewById(R.id.flReplaceWithBrandKitFont)
        val googleContainer: View = v.findViewById(R.id.flReplaceWithGoogleFont)
        val uploadContainer: View = v.findViewById(R.id.flUploadFont)

        val nameLayoutParams = name.layoutParams as RelativeLayout.LayoutParams

        init {
            importPdf.cell.button.replaceWithBrandKitFont.set(brandKitButton)
            importPdf.cell.button.replaceWithGoogleFont.set(googleButton)
            importPdf.cell.button.uploadFont.set(uploadButton)

            // Without user fonts in the brand kit, the brand kit option is hidden for every row.
            if (!userHasFonts) brandKitContainer.visibility = View.GONE

            brandKitButton.onClickWithPosition { applyFontAction(it, FontAction.REPLACE_WITH_BRAND_KIT) }
            googleButton.onClickWithPosition { applyFontAction(it, FontAction.REPLACE_WITH_GOOGLE) }
            uploadButton.onClickWithPosition { applyFontAction(it, FontAction.UPLOAD_FILE) }

            brandKitButton.toasterCustom(formattedString(R.string.replace_with_s_font, string(R.string.brand_kit)))
            googleButton.toasterCustom(formattedString(R.string.replace_with_s_font, "Google"))
            uploadButton.toasterResource(R.string.upload_true_font_file)
        }

        private fun applyFontAction(position: Int, action: FontAction) {
            // Stored first because picker events, activity results and permission callbacks arrive
            // later and only know the row through this field.
            replacingPosition = position

            // Each button opens its picker. A NONE action instead clears the row's mapping by
            // passing null family and variant.
            when (action) {
                FontAction.REPLACE_WITH_BRAND_KIT -> startActivity<FontPickerActivity>()
                FontAction.REPLACE_WITH_GOOGLE -> setScreen(DialogScreen.GOOGLE_FONT_PICKER)
                FontAction.UPLOAD_FILE -> if (requestPermissionsIfNeeded(this@PdfImportActivity, 5002, "android.permission.READ_EXTERNAL_STORAGE")) {
                    pickFontFile(this@PdfImportActivity)
                }
                else -> mapFontReplacement(replacingPosition, action, null, null)
            }
        }

        override fun bind(position: Int, item: String) {
            // A row with a stored replacement shows the replacement name below the font name. A
            // row without one aligns the name to the bottom of the upload button and hides the
            // replacement.
            with(fontReplaceMap.optJSONObject(item)) {
                if (this != null) {
                    val family = getString("family")
                    val variant = getString("variant")
                    var name = family

                    val vName = fontVariantName(variant)

                    // The "Regular" variant name is left off, so "Roboto" with a bold variant
                    // reads "Roboto Bold", and with a regular variant just "Roboto".
                    if (vName != "Regular") name += " $vName"

                    nameLayoutParams.removeRule(RelativeLayout.ALIGN_BOTTOM)
                    // Cleared first because the view may be recycled from a row whose typeface was
                    // already loaded.
                    replacementName.typeface = null
                    replacementName.text = name
                    replacementName.visibility = View.VISIBLE

                    // The typeface is loaded only when the brand kit has this family with a
                    // variant of this name.
                    val font = brandKitFamilies(BrandKitContext.current())?.find { it.name == family && it.variants.containsKey(vName) }

                    if (font != null)
                        Fonts.loadTypeface(this@PdfImportActivity, font, vName) { typeFace ->
                            if (bindingPosition == position)
                                replacementName.typeface = typeFace
                        }
                } else {
                    nameLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.flUploadFont)
                    replacementName.visibility = View.GONE
                }

                // The alignment rule changed, so the parent has to be laid out again.
                replacementName.parent.requestLayout()
            }

            name.text = item
            val action = fontActions[position]

            val actionNone = action == FontAction.NONE
            val actionBrandKit = action == FontAction.REPLACE_WITH_BRAND_KIT
            val actionGoogle = action == FontAction.REPLACE_WITH_GOOGLE
            val actionUpload = action == FontAction.UPLOAD_FILE

            // The chosen action's button is gray7 and the others gray5. With NONE, the brand kit
            // and upload buttons take the error color.
            brandKitButton.tint(
                if (actionBrandKit)
                    color(this@PdfImportActivity, R.color.gray7)
                else if (actionNone)
                    this@PdfImportActivity.colorError
                else
                    color(this@PdfImportActivity, R.color.gray5)
            )

            // With NONE the Google button shows its source image instead of a gray tint.
            if (actionNone)
                googleButton.setImageResource(R.drawable.source_google)
            else
                googleButton.tint(color(this@PdfImportActivity, if (actionGoogle) R.color.gray7 else R.color.gray5))

            uploadButton.tint(
                if (actionUpload)
                    color(this@PdfImportActivity, R.color.gray7)
                else if (actionNone)
                    this@PdfImportActivity.colorError
                else
                    color(this@PdfImportActivity, R.color.gray5)
            )

            // Only the container of the chosen action gets a gray2 background; 0 clears it on the
            // others.
            brandKitContainer.backgroundColor = if (actionBrandKit) color(this@PdfImportActivity, R.color.gray2) else 0
            googleContainer.backgroundColor = if (actionGoogle) color(this@PdfImportActivity, R.color.gray2) else 0
            uploadContainer.backgroundColor = if (actionUpload) color(this@PdfImportActivity, R.color.gray2) else 0
        }
    }

    inner class OptionsViewHolder(v: View) : MarginHolder(v) {
        init {
            // The two option layouts may lack either button, so both lookups are nullable and a
            // missing button simply gets no listener.
            val skip: View? = v.findViewById(R.id.bSkip)
            val swap: View? = v.findViewById(R.id.bSwap)

            importPdf.button.useAsIs.set(skip)
            importPdf.button.replaceFontsForMe.set(swap)

            skip?.setOnClickListener {
                // Once this preference is set, the rights confirmation is skipped. realFonts is
                // true only when no font was reported missing.
                if (preferences.getBoolean("prefsKeyHasAllFuturePdfFontsRights")) {
                    startPdfImport(wasSwapped = false, realFonts = missingFonts.isEmpty(), manually = false)
                } else {
                    confirmWithCheckbox(
                        this@PdfImportActivity,
                        string(R.string.you_must_have_the_rights_to_use_these_fonts),
                        string(R.string.i_have_the_rights_to_use_all_fonts_in_this_pdf),
                        true
                    ) {
                        startPdfImport(wasSwapped = false, realFonts = missingFonts.isEmpty(), manually = false)
                    }
                }
            }

            swap?.setOnClickListener {
                // Swap always imports with real fonts and marks the fonts as swapped.
                startPdfImport(wasSwapped = true, realFonts = true, manually = false)
            }
        }
    }

    private fun addFontToBrandKitAndReplace(
        position: Int,
        action: FontAction,
        fontUrl: String,
        family: String,
        variant: String,
        skipFontLoad: Boolean = false
    ) {
        // Shows loading until the brand kit add returns.
        onLoadStarted()

        Fonts.addToBrandKit(this, BrandKitContext.current(), fontUrl, family, variant, skipFontLoad) { addedFont ->
            if (addedFont != null)
                mapFontReplacement(position, action, addedFont.family, addedFont.variants.first().name)

            onLoadComplete()
        }
    }

    private fun mapFontReplacement(position: Int, action: FontAction, family: String?, vName: String?) {
        // Locked so the map update, preference write and action change happen together for one
        // row.
        synchronized(this) {
            val item = items[position]

            // A null family or variant deletes the mapping instead of storing it.
            if (family == null || vName == null) {
                fontReplaceMap.remove(item)
            } else {
                fontReplaceMap.put(item, JSONObject().put("family", family).put("variant", vName))
            }

            logMessage("Manually mapped $item to $family - $vName")

            // The whole map is written back under the URL key after every change.
            preferences.putString("prefsKeyPdfFontReplaceMapForUrl_$url", fontReplaceMap.toString())
            fontActions[position] = action

            notifyItemChangedAt(position.toAdapterPosition)
        }

        // For example, with actions [REPLACE_WITH_GOOGLE, NONE], mapping row 1 leaves no NONE, so
        // the import starts and the activity finishes.
        if (fontActions.count { it == FontAction.NONE } == 0) startPdfImport(wasSwapped = false, realFonts = true, manually = true) // Import automatically if this was the last action to map a font
    }

    private fun startPdfImport(wasSwapped: Boolean, realFonts: Boolean, manually: Boolean) {
        logMessage("About to import ${fileNameFromUrl(url)} with was_swapped=$wasSwapped, real_fonts=$realFonts${if (manually) ", fonts handled manually" else ""}")

        // Analytics values are sent as strings.
        Analytics.track(
            "PDF fonts handled",
            mapOf(
                "was_swapped" to "$wasSwapped",
                "real_fonts" to "$realFonts",
                "manually" to "$manually",
            )
        )

        // Both flags are stored under the PDF URL before the service is started.
        preferences.putBoolean("prefsKeyPdfSwappedFontsForUrl_$url", wasSwapped)
        preferences.putBoolean("prefsKeyPdfRealFontsForUrl_$url", realFonts)

        // The service gets the URL as its item, with the intent data explicitly cleared.
        startServiceCompat(this, intentFor<PdfImportService>(
            "item" to url
        ).setData(null))

        // Redirects to the PDF target and closes this screen, so nothing here runs after the
        // import starts.
        RedirectTarget.PDF.open(this, "handled")
        finish()
    }
}
