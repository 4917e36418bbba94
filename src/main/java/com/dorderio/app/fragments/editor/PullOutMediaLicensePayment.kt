/*
 * Runs the pull-out media license payment step of the editor on top of LicensePaymentScreen, which
 * it supplies with this layout's views, item view holder and item layout. When opened, it reads an
 * optional export flow and exit flag from the arguments, which set the order and skip button texts
 * and travel with every outgoing event. Skip hides the picker and asks to proceed unlicensed. When
 * licensing completes, onLicensed applies or stores the assets, then pings the first asset of each
 * license on a background thread and posts cmdOnLicensed or cmdOnLicensedFail on the UI thread.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Event
import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Licenseable
import com.dorderio.app.utilities.LicensePayment
import com.dorderio.app.utilities.ping
import com.dorderio.app.utilities.setUsesCompanyAssets
import com.dorderio.app.utilities.useLicensedAssets
import com.dorderio.app.utilities.usesCompanyAssets
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.doAsync
import com.dorderio.core.util.toJson
import com.dorderio.menus.R
import com.google.android.material.textfield.TextInputLayout
import com.stripe.android.view.CardMultilineWidget
import fragments.orderButtonTitle
import com.dorderio.core.util.toolbarActivity
import kotlinx.android.synthetic.main.fragment_pull_out_media_license_payment.*
import com.dorderio.app.model.Asset
import org.jetbrains.anko.support.v4.withArguments
import org.jetbrains.anko.uiThread
import org.json.JSONObject

class PullOutMediaLicensePayment : LicensePaymentScreen() {

    var exportFlow: ExportFlow? = null
    var exitFlow = false

    override val screen = Screen.PULL_OUT_MEDIA_LICENSE_PAYMENT
    /**
     * Starts from the stored usesCompanyAssets() value, and the setter writes each new value back
     * through setUsesCompanyAssets so the stored flag and this context stay in step.
     */
    override var brandKitContext = if (usesCompanyAssets()) BrandKitContext.EDITOR_COMPANY_ASSETS else BrandKitContext.EDITOR_USER_ASSETS
        set(value) {
            field = value

            setUsesCompanyAssets(value.isCompany())
        }

    override val layoutId: Int
        get() = R.layout.fragment_pull_out_media_license_payment

    override val contextView: TextView?
        get() = bContext

    override val buyCreditsView: TextView?
        get() = bBuyCredit

    override val priceView: TextView
        get() = tvPrice

    override fun showImageViewer(v: View, i: Int) {
        val activity = toolbarActivity ?: return
        val fragment = DialogScreen.IMAGE_VIEWER.create()
        // The licenseable at adapter position i is passed to the viewer as JSON, so i must be a
        // valid index into licenseables.
        fragment.withArguments("argLicenseable" to licenseables[i].toJson())
        activity.showDialog(fragment)
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        liftOnScrollView.isNestedScrollingEnabled = false

        // A missing argument reads as -1, and getOrNull turns it or any out-of-range ordinal into
        // null, so the screen keeps its default button texts.
        exportFlow = arguments?.getInt("argExportFlow", -1)?.let {
            ExportFlow.values().getOrNull(it)
        }
        // Comparing with true makes a missing argument count as false.
        exitFlow = arguments?.getBoolean("argExitFlow") == true

        // With an export flow, the order button names the action and skip becomes a watermarked
        // draft; otherwise a non-zero orderButtonTitle is used as a string resource id.
        if (exportFlow != null) {
            bOrder.setText(
                when (exportFlow!!) {
                    ExportFlow.SHARE -> R.string.buy_and_share
                    ExportFlow.DOWNLOAD -> R.string.buy_and_download
                    ExportFlow.CONVERT -> R.string.buy_and_convert
                    ExportFlow.PRINT -> R.string.buy_and_print
                    ExportFlow.SCHEDULE -> R.string.buy_and_schedule
                }
            )
            bSkip.setText(R.string.download_watermarked_draft)
        } else if (orderButtonTitle != 0L) {
            bOrder.setText(orderButtonTitle.toInt())
        }

        // Hides the picker first, then posts the unlicensed request with the flow name, which is
        // null without a flow.
        bSkip.setOnClickListener {
            Event("cmdHidePullOutPicker").post(0)
            Event(
                "cmdProceedUnlicensed",
                exportFlow?.name,
                exitFlow = exitFlow
            ).post(0)
        }
    }

    override fun onLicensed(
        assetsByLicenseId: Map<String, Collection<Asset>>,
        assets: List<Asset>,
        joParams: JSONObject,
        discard: Boolean
    ) {
        // Captured on entry and carried by the cmdOnLicensed event once the pings succeed.
        val licensed = licensedItems()
        val activity = lifecycleActivity

        // Hides the picker only for a discarding call; used on the early return and after the
        // pings are started.
        fun cancel() {
            if (discard)
                Event("cmdHidePullOutPicker").post(0)
        }

        if (activity == null)
            return cancel()

        Event("cmdOnLicensedPing", activity.hashCode()).post(0)

        // Discarding hands the new assets together with earlier licensed ones to
        // useLicensedAssets; otherwise the list is reloaded, the assets are kept in
        // licensedAssets, and any pending processing is finished.
        if (discard)
            useLicensedAssets(activity, assets + licensedAssets)
        else {
            initLicenseables()
            licensedAssets = licensedAssets + assets

            if (processing)
                finishProcessing()
        }

        doAsync<FragmentActivity>(activity) {
            // Three states: true while every ping so far passed, false after a failed ping, and
            // null if ping returns null; once not true, the remaining assets are skipped.
            var success: Boolean? = true

            // Ping the first asset of each license, falling back to its second URL when the first ping fails
            assetsByLicenseId.values.asSequence().map(Collection<Asset>::first).forEach { asset ->
                if (success == true) {
                    val url = asset.pingUrl(weakRef.get())

                    // A null or empty URL sends no ping, so that asset leaves success as it was.
                    if (url != null && url.isNotEmpty())
                        success = ping(url) {
                            !isFinishing && !isDestroyed
                        }

                    // The fallback is tried only after the primary ping returns false, e.g.
                    // primary false then fallback true leaves success true.
                    if (success == false) {
                        val fallbackUrl = asset.fallbackPingUrl()

                        if (fallbackUrl.isNotEmpty())
                            success = ping(fallbackUrl) {
                                !isFinishing && !isDestroyed
                            }
                    }
                }
            }

            // A null result posts neither event.
            if (success == true) {
                uiThread {
                    // The activity hash matches the one sent with cmdOnLicensedPing, tying both
                    // events to the same activity.
                    Event("cmdOnLicensed", exportFlow?.name, it.hashCode(), licensed = licensed, assetsByLicenseId = assetsByLicenseId, exitFlow = exitFlow).post(0)
                }
            } else if (success == false) {
                uiThread {
                    Event("cmdOnLicensedFail", it.hashCode()).post(0)
                }
            }
        }

        // Runs without waiting for the pings, so a discarding call hides the picker at once.
        cancel()
    }

// ItemAdapter
    override fun createViewHolder(v: View, i: Int): RecyclerViewHolder<Licenseable> = LicensePayment.ViewHolder(this, v)

    /**
     * Every view type uses the same item layout.
     */
    override fun getItemLayoutId(viewType: Int) = R.layout.item_licenseable_media

    override val availableCreditsView: TextView
        get() = tvAvailableCredits

    override val listShadowView: View?
        get() = vListShadow

    override val paymentMethodEdit: EditText
        get() = etPaymentMethod

    override val paymentMethodLayout: TextInputLayout?
        get() = tilPaymentMethod

    override val cardInputView: CardMultilineWidget
        get() = cardInput

    override val orderButton: TextView
        get() = bOrder

    override fun isSkipAllowed(): Boolean = false
}
