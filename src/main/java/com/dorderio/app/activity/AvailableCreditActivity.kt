/*
 * Shows a screen where the user can spend stored credit to unlock a licensed image, a premium
 * template, a project or a PDF import, or can go on to upgrade or buy more credit. onCreate fills
 * every field from preferences and intent extras before super.onCreate runs, and onCreateView then
 * reads those fields to build the preview image and the message and to wire the buttons. refresh()
 * redraws the description, the balance and the spend button from credit and requiredCredit, and it
 * runs again whenever a cmdNotifyCreditChanged event arrives. Spending sets purchaseCompleted and
 * RESULT_OK, while finishing any other way with a nonzero item sends a cancel event.
 */
package com.dorderio.app.activity

import android.graphics.Paint
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View

import com.dorderio.app.Dorderio
import com.dorderio.app.model.Event
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.MicroApp
import com.dorderio.app.utilities.buyCredit
import com.dorderio.app.utilities.hasUnlimitedImages
import com.dorderio.app.utilities.isPdfApp
import com.dorderio.app.utilities.microApp
import com.dorderio.app.utilities.openUpgradeScreen
import com.dorderio.app.utilities.refreshCredits
import com.dorderio.app.utilities.shutterstockEnabled
import com.dorderio.app.utilities.thumbnailSize
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.fromJson
import com.dorderio.core.util.getObject
import com.dorderio.core.util.humanize
import com.dorderio.core.util.intoWhileActive
import com.dorderio.core.util.intoWithResult
import com.dorderio.core.util.layoutChanges
import com.dorderio.core.util.load
import com.dorderio.core.util.loadResource
import com.dorderio.core.util.resizeToViewSize
import com.dorderio.menus.R
import com.google.gson.reflect.TypeToken

import com.dorderio.core.util.fromHtml as html

import com.dorderio.app.utilities.RoundedTransform as ImageTransformation

import kotlinx.android.synthetic.main.activity_available_credit.*

import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.Template
import model.Template2

import com.dorderio.core.base.applyInsets as applyWindowInsets
import com.dorderio.core.base.colorOf
import com.dorderio.core.base.displayMetrics
import com.dorderio.core.base.dp
import com.dorderio.core.util.findActivity
import com.dorderio.core.base.fitInsets
import com.dorderio.core.base.formatString
import com.dorderio.core.base.getInt
import com.dorderio.core.base.hex as hexColor
import com.dorderio.core.base.pluralString as plural
import com.dorderio.core.base.prefs
import com.dorderio.core.base.resString as stringOf

import kotlin.math.max

class AvailableCreditActivity : ToolbarActivity() {
    fun navigationIconColor() = colorOf(R.color.iconActive)
    fun menuIconColor() = colorOf(R.color.iconActive)

    /**
     * Balance read from the "prefsKeyCredit" preference; it is re-read on each credit-change event
     * and compared with requiredCredit to decide whether bCredit shows.
     */
    var credit = 0
    var previewUrl: String? = null
    var template: Template2? = null
    var layoutFormat: LayoutFormat? = null
    var project: Project? = null
    var licenseable: Licenseable? = null
    var item = 0
    /**
     * Set only by the bCredit click, so finish() can tell a completed spend from a cancel.
     */
    var purchaseCompleted = false
    var pdfFlow = false

    override val layoutId get() = R.layout.activity_available_credit

    /**
     * Stays 1 when the intent has no argRequiredCredit; it feeds the description plurals and gates
     * the spend button.
     */
    var requiredCredit = 1
    /**
     * -1 means no page was passed; project pages clamp it to 0, while Template pages.getOrNull(-1)
     * yields null and the URL search moves on.
     */
    var pageIndex = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        credit = prefs().getInt("prefsKeyCredit")
        if (intent.hasExtra("argRequiredCredit"))
            requiredCredit = intent.getIntExtra("argRequiredCredit", requiredCredit)
        previewUrl = intent.getStringExtra("argPreviewUrl")

        val t = intent.getStringExtra("argTemplate")

        // Only a brace-wrapped string is parsed, so a missing or non-JSON extra leaves template
        // null and the screen takes its no-template branches.
        if (t != null && t.startsWith('{') && t.endsWith('}')) {
            // A full template is tried first, then the plain one
            template = t.fromJson(object : TypeToken<Template>() {}) ?: t.fromJson(object : TypeToken<Template2>() {})
        }

        if (intent.hasExtra("argLayoutFormat"))
            layoutFormat = intent.extras?.getObject("argLayoutFormat", object : TypeToken<LayoutFormat>() {})
        if (intent.hasExtra("argProject"))
            project = intent.extras?.getObject("argProject", object : TypeToken<Project>() {})
        if (intent.hasExtra("argLicenseable"))
            licenseable = intent.extras?.getObject("argLicenseable", object : TypeToken<Licenseable>() {})
        // Absent "index" or "item" extras keep the defaults -1 and 0.
        pageIndex = intent.getIntExtra("index", pageIndex)
        item = intent.getIntExtra("item", item)

        pdfFlow = intent.getBooleanExtra("argPdfFlow", false)

        super.onCreate(savedInstanceState)
    }

    /**
     * Item 0 sends no event; a spend via bCredit sets purchaseCompleted before finishing, so it
     * sends none either.
     */
    override fun finish() {
        super.finish()

        if (!purchaseCompleted && item != 0)
            Event("cmdUseCreditCancelled", item).send(0L)
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        toolbar?.applyWindowInsets()

        llTopHalf.fitInsets(true, false)

        llBottomHalf.fitInsets(true)

        val licenseFlow = isPreviewFlow()

        if (licenseFlow)
            loadResource(R.drawable.example_image).transform(ImageTransformation(1.dp)).into(ivPreview)

        // With nothing to unlock, a static preview shows: clPreview in the PDF flow, otherwise
        // ivPreview, which in the license flow already holds the example image.
        if (template == null && project == null && licenseable == null) {
            if (pdfFlow)
                clPreview.visibility = View.VISIBLE
            else
                ivPreview.visibility = View.VISIBLE
        } else {
            ivPreview.visibility = View.VISIBLE

            val projectPage = project?.pages?.get(max(pageIndex, 0))
            // Each dimension takes the first non-null source: licenseable thumb size, then layout
            // format, then project page; with none, imageWidth and imageHeight become 0.
            val imageWidthDouble = licenseable?.thumbSize?.width?.toDouble() ?: layoutFormat?.width?.toDouble() ?: projectPage?.width
            val imageHeightDouble = licenseable?.thumbSize?.height?.toDouble() ?: layoutFormat?.height?.toDouble() ?: projectPage?.height
            val imageWidth = imageWidthDouble?.toInt() ?: 0
            val imageHeight = imageHeightDouble?.toInt() ?: 0

            // Local copies give the deferred layout callback fixed values instead of reading the
            // mutable properties later.
            val previewUrl = this.previewUrl
            val template = this.template
            val pageIndex = this.pageIndex

            ivPreview.layoutChanges { imageView ->
                imageView.visibility = View.VISIBLE

                val w = imageView.width
                val h = imageView.height

                // URL priority: explicit previewUrl, licenseable thumb, the chosen page of a full
                // Template, the template's own thumb, then the project page thumb.
                val url = previewUrl
                        ?: licenseable?.thumbUrl
                        ?: (template as? Template)?.let { it.pages.getOrNull(pageIndex)?.thumbUrl(it, imageWidthDouble, imageHeightDouble, false) }
                        ?: template?.thumbUrl(imageWidthDouble, imageHeightDouble, false)
                        ?: projectPage?.thumbUrl(thumbnailSize(imageWidthDouble, imageHeightDouble))

                val loadImage = load(url).transform(ImageTransformation(1.dp))

                // Landscape images fit the view width and others fit its height, e.g. a 300px-wide
                // view with an 800x600 image gives resize(300, 0); with both view sides 0 the
                // view-size helper is used.
                if (w > 0 && imageWidth > imageHeight)
                    loadImage.resize(w, 0)
                else if (h > 0)
                    loadImage.resize(0, h)
                else
                    loadImage.resizeToViewSize()

                // Templates get an error placeholder; other images load through intoWhileActive
                // tied to this activity. A view that had zero size is laid out again after a
                // successful load.
                if (template != null)
                    loadImage.error(if (licenseFlow) R.drawable.example_image else R.drawable.example_template)
                            .intoWithResult(imageView) { success ->
                                if (success && (w == 0 || h == 0)) imageView.requestLayout()
                            }
                else
                    loadImage.intoWhileActive(imageView, imageView.context?.findActivity() as? AvailableCreditActivity) { success ->
                        if (success && (w == 0 || h == 0)) imageView.requestLayout()
                    }
            }
        }

        // 14 trial days are assumed when the preference is absent.
        val minDaysTrial = prefs().getInt("annualFreeTrial", 14)

        if (licenseFlow) {
            // A missing config or key gives 0, which selects the generic Shutterstock message.
            val millionImagesIncludedInProPlus =
                Dorderio.config()?.optJSONObject("shutterstock")?.optInt("million_images_included_in_pro_plus") ?: 0
            if (millionImagesIncludedInProPlus > 0) {
                tvMessage.text = plural(
                    R.plurals.p_unlimited_access_to_over_d_million_professional_shutterstock_images,
                    millionImagesIncludedInProPlus
                )
            } else {
                tvMessage.setText(R.string.unlimited_access_to_over_x_shutterstock_images)
            }
        } else if (project?.isPdf == true) {
            tvMessage.setText(R.string.upgrade_your_pdf_editor_for_unlimited_imports_and_downloads)
        } else if (!isPdfApp() && !pdfFlow || template == null) {
            if (!isPdfApp() && !pdfFlow) {
                if (minDaysTrial > 0) {
                    tvMessage.text = plural(
                        R.plurals.p_unlock_all_templates_for_d_days,
                        minDaysTrial
                    )
                } else {
                    tvMessage.setText(R.string.unlock_all_templates)
                }
            } else {
                tvMessage.setText(R.string.import_and_edit_pdfs_with_no_limitations)
            }
        } else {
            tvMessage.setText(R.string.edit_pdfs_and_unlock_all_templates_with_no_limitations)
        }

        // Only landscape screens at xhdpi density or lower shrink the message to 16sp.
        if (isLandscape() && displayMetrics().densityDpi <= DisplayMetrics.DENSITY_XHIGH) {
            tvMessage.textSize = 16f
        }

        tvLearnMore.paintFlags = tvLearnMore.paintFlags or Paint.UNDERLINE_TEXT_FLAG

        llUpgrade.applyWindowInsets()

        llUpgrade.setOnClickListener {
            val reason = when {
                licenseable != null -> "Find out more to use paid " + (licenseable?.contentType?.humanize() ?: "image")
                template != null -> "Find out more to pick premium template"
                project?.isPdf == true -> if (project != null) "Find out more to download PDF" else "Find out more to import PDF"
                else -> "Find out more"
            }

            // The upgrade screen gets purchaseFlow false only for a non-license, non-PDF case in a
            // non-PDF app with a trial of more than 0 days.
            val purchaseFlow = licenseFlow ||
                    project?.isPdf == true ||
                    isPdfApp() ||
                    pdfFlow ||
                    minDaysTrial == 0

            openUpgradeScreen(this@AvailableCreditActivity, reason, purchaseFlow, licenseFlow)
        }

        bBuyCredit.setOnClickListener {
            // Buying goes ahead only when purchaseMode() returns nonzero.
            if (purchaseMode() != 0) {
                val reason = when {
                    licenseable != null -> "Use paid " + (licenseable?.contentType?.humanize() ?: "image")
                    template != null -> "Pick premium template"
                    project?.isPdf == true -> if (project != null) "Download PDF" else "Import PDF"
                    else -> "More credit"
                }

                buyCredit(reason)
            }
        }

        refresh()
        // The stored balance shows first; the server's answer (cmdNotifyCreditChanged) replaces it.
        refreshCredits()
    }

    /**
     * A pro unlock closes the screen through finish(), so it still sends the cancel event when
     * item is nonzero and nothing was spent.
     */
    fun onEventMainThread(event: Event) = when (event.name) {
        "cmdNotifyCreditChanged" -> {
            credit = prefs().getInt("prefsKeyCredit")
            refresh()
            setProgressVisibility(View.GONE)
        }
        "cmdNotifyFetchingCredit" -> {
            setProgressVisibility(View.VISIBLE)
        }
        "cmdNotifyProUnlocked" -> {
            finish()
        }
        else -> { }
    }

    fun refresh() {
        // Gravity is reset on each call because one branch switches the disclaimer to START.
        tvDisclaimer.gravity = Gravity.CENTER
        tvDescription.gravity = Gravity.CENTER

        tvDescription.visibility = View.VISIBLE

        // Branch order matters: licenseable wins, then the preview flow, which hides the
        // description and returns empty text, then the template and PDF cases.
        tvDescription.text = when {
            licenseable != null   -> plural(R.plurals.p_unlocking_this_image_forever_will_use_d_credits, requiredCredit)

            isPreviewFlow() -> {
                tvDisclaimer.setText(R.string.most_images_use_1_credit)
                tvDisclaimer.visibility = View.VISIBLE
                tvDescription.visibility = View.GONE
                ""
            }

            else -> {
                when {
                    ((template as? Template)?.pages?.size ?: 0) > 1 -> plural(R.plurals.p_unlocking_this_whole_set_of_templates_forever_will_use_d_credits, requiredCredit)
                    template != null -> plural(R.plurals.p_unlocking_this_template_forever_will_use_d_credits, requiredCredit)
                    project?.isPdf == true -> formatString(R.string.required_d, requiredCredit)
                    else -> {
                        if (pdfFlow) {
                            // The PDF flow states 10 pages per credit in the disclaimer.
                            tvDisclaimer.text = plural(R.plurals.p_each_d_page_import_uses_a_credit, 10)
                            tvDisclaimer.visibility = View.VISIBLE
                            plural(R.plurals.p_importing_this_pdf_will_use_d_credits, requiredCredit)
                        } else {
                            // pdfFlow is false in this branch, so only isPdfApp() chooses the
                            // page-range text.
                            tvDisclaimer.text = if (isPdfApp() || pdfFlow) {
                                tvDisclaimer.gravity = Gravity.START
                                formatString(R.string.each_d1_page_import_uses_a_credit_etc_d1_pages_d2_to_d3_pages_etc, 10, 11, 20)
                            } else {
                                // The PRES micro app claims 2 credits per template, the others 1.
                                plural(R.plurals.p_most_templates_use_d_credits,
                                        if (microApp == MicroApp.PRES) 2 else 1
                                )
                            }
                            tvDisclaimer.visibility = View.VISIBLE

                            tvDescription.visibility = View.GONE
                            ""
                        }
                    }
                }
            }
        }

        // The balance is rendered from HTML with the count highlighted in orange.
        tvCredit.text = plural(R.plurals.p_you_have_d_credits, credit, hexColor(colorOf(R.color.orange))).html()

        // With credit 0 and requiredCredit 1 the button hides; with credit 3 and requiredCredit 2
        // it shows.
        if (credit < requiredCredit) {
            bCredit.visibility = View.GONE
        } else {
            bCredit.text = when {
                licenseable != null -> stringOf(R.string.unlock_image)
                template != null -> stringOf(R.string.unlock_template)
                pdfFlow || (isPdfApp() && item != 0) -> stringOf(R.string.import_and_edit)
                else -> stringOf(R.string.use_credit)
            }

            // The listener is replaced on each refresh; a click marks the spend and returns
            // RESULT_OK to the caller.
            bCredit.setOnClickListener {
                purchaseCompleted = true
                setResult(RESULT_OK)
                finish()
            }
            bCredit.visibility = View.VISIBLE
        }
    }

    /**
     * True for any licenseable, or for a screen with no template or project when images are
     * limited and Shutterstock is enabled.
     */
    fun isPreviewFlow() = licenseable != null || (template == null && project == null && !hasUnlimitedImages() && shutterstockEnabled())
}
