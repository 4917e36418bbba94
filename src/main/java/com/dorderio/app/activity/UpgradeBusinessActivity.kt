/*
 * Runs the business-plan upgrade screen. It offers monthly and annual subscriptions, and it mixes
 * ToolbarActivity's lifecycle with SubscriptionIab's purchase logic by calling each supertype's
 * lifecycle methods in a fixed order. Loaded SKU details go through setDetails, which picks the
 * preferred monthly and annual entries; updatePrices then turns those, or cached card prices, into
 * button labels, price lines and a save badge. Tapping a plan passes the loaded SKU, or a fallback
 * from Constants.businessSkus, to upgrade. Card payment is picked in a dialog whose answer comes
 * back as an event matched by hashCode. After subscribing, a company that needs setup is sent
 * through UpdateWorkspaceActivity before this screen closes.
 */
package com.dorderio.app.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.DialogScreen
import com.dorderio.app.utilities.ProductIds
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.activity.main.SettingsActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.network.ConvertToPdfService
import com.dorderio.app.network.DownloadProjectService
import com.dorderio.app.network.NotificationService
import com.dorderio.app.network.PdfConvertService
import com.dorderio.app.network.PdfExportService
import com.dorderio.app.network.PdfImportService
import com.dorderio.app.network.PdfMergeService
import com.dorderio.app.utilities.BillingHelper
import com.dorderio.app.utilities.Constants
import com.dorderio.app.utilities.Iab
import com.dorderio.app.utilities.StripePayment
import com.dorderio.app.utilities.SubscriptionIab
import com.dorderio.app.utilities.currentCompany
import com.dorderio.app.utilities.introductoryCycles
import com.dorderio.app.utilities.isRestricted
import com.dorderio.app.utilities.isBusinessAccount
import com.dorderio.app.utilities.isUpgradeRequired
import com.dorderio.app.utilities.pdfFeaturesEnabled
import com.dorderio.app.utilities.productIds
import com.dorderio.app.utilities.test.upgrade
import com.dorderio.app.utilities.toCurrencyFormat
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.accentColor
import com.dorderio.core.base.attributeColor
import com.dorderio.core.base.backgroundColor
import com.dorderio.core.base.formatString
import com.dorderio.core.base.hex
import com.dorderio.core.base.highlightColor
import com.dorderio.core.base.isDarkTheme
import com.dorderio.core.base.isLightColor
import com.dorderio.core.base.onNextLayout
import com.dorderio.core.base.pluralString
import com.dorderio.core.base.setBoolean
import com.dorderio.core.base.setLong
import com.dorderio.core.base.string
import com.dorderio.core.util.inflate
import com.dorderio.core.util.intentFor
import com.dorderio.core.util.setTextFromRes
import com.dorderio.core.util.toHtml
import com.dorderio.core.util.withArgs
import com.dorderio.menus.R
import kotlin.LazyThreadSafetyMode

class UpgradeBusinessActivity : ToolbarActivity(), SubscriptionIab {
    override val layoutId: Int
        get() = R.layout.activity_upgrade_business

    override val businessFlow: Boolean
        get() = true

    /**
     * State demanded by SubscriptionIab; of these, this class itself reads only
     * purchasesToReplace, cardCurrencyCode and reason.
     */
    override var verificationInProgress = false
    override var purchasesToReplace: List<Purchase>? = null
    override var iabFlavor: String? = null
    override var doAfterVerification: (() -> Unit)? = null
    override lateinit var cancelledOrderIds: Set<String>
    override lateinit var wrapper: StripePayment.Wrapper
    override lateinit var accountHoldOrderIds: Set<String>
    override var lastIabStatus = 0
    override var lastValidationStatus = 0
    override var lastValidationResult: Any? = null
    override var failedPurchase: Purchase? = null
    override var retentionPurchase: Purchase? = null
    override var accountHoldProductIds: List<String>? = null
    override var hasPrices = false
    override var verificationFinished = false

    override var proPlusFlow = false

    override var product: String = ""
    /**
     * Stays null until setDetails finds a matching SKU; while null, the monthly button falls back
     * to a SKU from Constants and shows no price.
     */
    private var monthlySubscription: SkuDetails? = null
    private var annualSubscription: SkuDetails? = null

    override var cardCurrencyCode = ""
    override var reason: String = ""
    override var iabInstance: BillingHelper? = null

    /**
     * For example, with isRetention true and a suffix of "x" this gives "business_retention_x";
     * otherwise it gives "business_x".
     */
    override val paymentFlow: String
        get() = if (isRetention) "business_retention_$paymentFlowSuffix" else "business_$paymentFlowSuffix"

    override val replaceMonthlyWithWeekly: Boolean
        get() = false

    override val replaceAnnualWithWeekly: Boolean
        get() = false

    /**
     * True only for a business account that is neither restricted nor still required to upgrade.
     */
    override val isUnlocked: Boolean
        get() = isBusinessAccount() && !isRestricted() && !isUpgradeRequired()

    /**
     * Null when there is no current company or it has no parent; otherwise it logs the parent's
     * industry.
     */
    override val additionalLogData: Map<String, String>?
        get() = currentCompany()?.parent?.let { mapOf("industry" to it.industry) }

    /**
     * Each lookup runs once and is cached, so these may only be read on the main thread after the
     * layout is set.
     */
    private val bUpgradeMonthly by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.bUpgradeMonthly) }
    private val bUpgradeAnnually by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.bUpgradeAnnually) }
    private val bSkip by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.bSkip) }
    private val tvMarketingContent by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvMarketingContent) }
    private val tvInvite by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvInvite) }
    private val tvSave by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvSave) }
    private val tvTimer by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.tvTimer) }
    private val tvOfferHeadline by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.tvOfferHeadline) }
    private val tvOfferTitle by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.tvOfferTitle) }

    /**
     * If no monthly details are loaded, this takes the first business SKU containing ".monthly.";
     * first throws NoSuchElementException if none matches.
     */
    private fun upgradeMonthly() {
        upgrade {
            monthlySubscription?.sku ?: Constants.businessSkus.first {
                it.contains(".monthly.")
            }
        }
    }

    /**
     * Same fallback as the monthly case, matching ".yearly." instead.
     */
    private fun upgradeAnnually() {
        upgrade {
            annualSubscription?.sku ?: Constants.businessSkus.first {
                it.contains(".yearly.")
            }
        }
    }

    /**
     * reason is read from the intent before either supertype's onCreate runs, so it is already set
     * when SubscriptionIab.onCreate starts.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        intent.getStringExtra("reason")?.let { reason = it }
        super<SubscriptionIab>.onCreate(savedInstanceState)

        super<ToolbarActivity>.onCreate(savedInstanceState)

        // Only on the first creation, so recreating the activity (for example on rotation) neither
        // updates the prefs nor tracks the flow again.
        if (savedInstanceState == null) {
            userPrefs().setBoolean("prefsKeySeenUpgradeScreen", true)
            userPrefs().setLong("prefsKeyTimeLastSeenUpgradeScreen", System.currentTimeMillis())
            trackFlow(if (isRetention) "business retention prompt" else "business upgrade")

            // Cancel the notification this screen was opened from
            if (intent.hasExtra("item")) {
                // A missing extra or 0 cancels nothing; otherwise the same id is cancelled under
                // each listed service type, with the PDF convert and merge ones only when PDF
                // features are on.
                val notificationId = intent.getIntExtra("item", 0)
                if (notificationId != 0) {
                    DownloadProjectService.upgradeNotificationPending = false
                    NotificationService.cancelNotification<DownloadProjectService>(this, notificationId)
                    NotificationService.cancelNotification<PdfExportService>(this, notificationId)
                    if (pdfFeaturesEnabled()) {
                        NotificationService.cancelNotification<PdfConvertService>(this, notificationId)
                        NotificationService.cancelNotification<PdfMergeService>(this, notificationId)
                        NotificationService.cancelNotification<ConvertToPdfService>(this, notificationId)
                    }
                    NotificationService.cancelNotification<PdfImportService>(this, notificationId)
                }
            }
        }
    }

    override fun onStart() {
        super<ToolbarActivity>.onStart()

        super<SubscriptionIab>.onStart()
    }

    /**
     * Teardown runs SubscriptionIab first, which reverses the order used in onStart.
     */
    override fun onDestroy() {
        super<SubscriptionIab>.onDestroy()

        super<ToolbarActivity>.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super<ToolbarActivity>.onSaveInstanceState(outState)

        super<SubscriptionIab>.onSaveInstanceState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super<ToolbarActivity>.onActivityResult(requestCode, resultCode, data)

        super<SubscriptionIab>.onActivityResult(requestCode, resultCode, data)

        // 1122 is the request started from onSubscribed; its result code is passed on to whoever
        // opened this screen.
        if (requestCode == 1122) {
            setResult(resultCode)

            // Reasons that mark expired access open MainActivity before closing; any other reason
            // just closes.
            if (reason == "Use after trial" || reason == "Use after expiry")
                startActivityThen(intentFor<MainActivity>()) { finish() }
            else
                finish()
        }
    }

    /**
     * While an upgrade is still required, leaving goes to SettingsActivity, and this screen only
     * closes after that start; the skip button and the 1122 result both pass through here.
     */
    override fun finish() {
        if (isUpgradeRequired()) {
            startActivityThen(intentFor<SettingsActivity>()) {
                super.finish()
            }
        } else {
            super.finish()
        }
    }

    /**
     * A null company compares as not equal to true, so it takes the default SubscriptionIab path.
     */
    override fun onSubscribed(showBrandKitSetup: Boolean) {
        if (currentCompany()?.needsSetup() == true)
            startActivityForResult(intentFor<UpdateWorkspaceActivity>(), 1122)
        else
            super<SubscriptionIab>.onSubscribed(showBrandKitSetup)
    }

    /**
     * Only cmdExecuteAction events carrying this activity's hashCode, which is the id handed to
     * the payment-methods dialog, are handled; data must be a PaymentMethod or the cast throws.
     */
    fun onEventMainThread(event: Event) {
        when {
            event.type == "cmdExecuteAction" && event.id == hashCode() ->
                payWith(event.data as PaymentMethod, null)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(savedInstanceState: Bundle?) {
        onCreateView()

        upgrade.dropDown.paymentMethod.set(rSPaymentMethod)
        upgrade.button.skip.set(bSkip)
        upgrade.button.upgradeMonthly.set(bUpgradeMonthly)
        upgrade.button.upgradeYearly.set(bUpgradeAnnually)

        tvMarketingContent.text = formatString(R.string.use_d_custom_marketing_materials, Constants.marketingMaterialsCount)
        tvInvite.text = pluralString(R.plurals.p_invite_d_team_members_and_collaborate, Constants.teamMembersCount)

        // The skip button's top margin is read before layout and reapplied as top padding once the
        // first layout pass completes.
        val topMargin = (bSkip.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0
        bSkip.onNextLayout {
            bSkip.setPadding(0, topMargin, 0, 0)
        }

        // When an upgrade is required, the app logo is swapped for the offer timer, headline and
        // title.
        if (isUpgradeRequired()) {
            findViewById<View>(R.id.ivAppLogo)?.isVisible = false
            tvTimer.isVisible = true
            tvOfferHeadline.isVisible = true
            tvOfferTitle.isVisible = true
        }

        // Offer only the plan that the current business subscription can still be changed to
        if (isRetention) {
            // If any replaced purchase is already a yearly business plan, the annual button and
            // save badge are hidden and the monthly button is centred. This check wins when
            // purchases of both kinds exist.
            if (purchasesToReplace?.any {
                    it.skus.any { it.contains(".business.") && it.contains(".yearly.") }
                } == true) {
                tvSave.isVisible = false
                bUpgradeAnnually.isVisible = false

                bUpgradeMonthly.updateLayoutParams<ConstraintLayout.LayoutParams> {
                    startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                    endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                }
            } else if (purchasesToReplace?.any {
                    it.skus.any { it.contains(".business.") && it.contains(".monthly.") }
                } == true) {
                bUpgradeMonthly.isVisible = false

                bUpgradeAnnually.updateLayoutParams<ConstraintLayout.LayoutParams> {
                    startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                    endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                }
            }
        }

        bUpgradeMonthly.setOnClickListener { upgradeMonthly() }

        bUpgradeAnnually.setOnClickListener { upgradeAnnually() }

        rSPaymentMethod?.adapter = PaymentMethodAdapter(this)

        // Returning true consumes every touch, so the spinner's own dropdown never opens; a finger
        // lift opens the payment-methods dialog instead.
        rSPaymentMethod?.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                DialogScreen.PAYMENT_METHODS.create().withArgs(Pair("item", hashCode().toLong())).let {
                    showDialog(it)
                }
            }

            true
        }

        getProductDetails()
    }

    override fun getSkuDetails(product: String): SkuDetails? = when {
        // substringBeforeLast('.') turns "com.dorderio.business.monthly.2" into
        // "com.dorderio.business.monthly", so any version suffix of the monthly or yearly business
        // SKU maps to the loaded details.
        product.startsWith("com.dorderio.business.monthly.2".substringBeforeLast('.')) -> monthlySubscription
        // Any other product, including pro SKUs, yields null.
        product.startsWith("com.dorderio.business.yearly.2".substringBeforeLast('.')) -> annualSubscription
        else -> null
    }

    /**
     * Each list keeps the details whose SKU is among the allowed ids and sorts them by position in
     * that list, so the earliest listed id wins. For example, ids [a, b] with details for b and a
     * picks a; no match leaves the field null.
     */
    override fun setDetails(details: List<SkuDetails>) {
        val monthlyIds = "business_monthly".productIds(listOf("com.dorderio.business.monthly.2"))
        val annualIds = "business_annual".productIds(listOf("com.dorderio.business.yearly.2"))
        monthlySubscription = details.asSequence().filter { it.sku in monthlyIds }
            .sortedBy { monthlyIds.indexOf(it.sku) }.firstOrNull()
        annualSubscription = details.asSequence().filter { it.sku in annualIds }
            .sortedBy { annualIds.indexOf(it.sku) }.firstOrNull()

        updatePrices(paymentMethod)
    }

    /**
     * Positions 0 and 1 are GOOGLE and CARD; getView reuses the dropdown row, so the closed
     * spinner looks like a dropdown row.
     */
    private class PaymentMethodAdapter(context: Context) : ArrayAdapter<PaymentMethod>(context, 0, arrayOf(PaymentMethod.GOOGLE,
        PaymentMethod.CARD)) {
        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            val row = convertView ?: parent.inflate(R.layout.item_spinner_dropdown)
            row.findViewById<TextView>(android.R.id.text1).setTextFromRes(getItem(position)!!.titleRes)
            return row
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup) = getDropDownView(position, convertView, parent)
    }

    private val rSPaymentMethod: Spinner? get() = paymentMethodSelector as? Spinner

    /**
     * The selected position is used as an index into PaymentMethod.values(), so the adapter's
     * order must match the enum's ordinals. Without a spinner the getter gives index 0, and the
     * setter neither selects nor updates prices.
     */
    override var paymentMethod: PaymentMethod
        get() = PaymentMethod.values()[rSPaymentMethod?.selectedItemPosition ?: 0]
        set(value) {
            rSPaymentMethod?.let {
                it.setSelection(value.ordinal)
                updatePrices(value)
            }
        }

    @SuppressLint("SetTextI18n")
    override fun updatePrices(paymentMethod: PaymentMethod) {
        // Fallback annual price, kept when neither the annual SKU details nor the cached card plan
        // give one; it is also the base for the save percentage.
        var annualRegularPrice = 149.99
        val monthlyPrice: String?
        val annualPrice: String?
        val annualIntroductoryPrice: Double?

        when (paymentMethod) {
            PaymentMethod.GOOGLE, PaymentMethod.GOOGLE_PAY -> {
                // introductoryCycles counts as 0 when details are missing, and an introductory
                // price is used only when both its micros and its cycle count are above 0.
                val monthlyCycles = monthlySubscription?.introductoryCycles ?: 0
                val annualCycles = annualSubscription?.introductoryCycles ?: 0

                annualIntroductoryPrice = annualSubscription?.let {
                    if (it.introductoryPriceAmountMicros > 0 && annualCycles > 0) it.introductoryPriceAmountMicros else null
                }?.let { it / 1_000_000.0 }
                annualSubscription?.let { annualRegularPrice = it.priceAmountMicros / 1_000_000.0 }

                monthlyPrice = monthlySubscription?.let {
                    if (it.introductoryPriceAmountMicros > 0 && monthlyCycles > 0) it.introductoryPrice else it.price
                }
                annualPrice = annualSubscription?.let {
                    if (it.introductoryPriceAmountMicros > 0 && annualCycles > 0) it.introductoryPrice else it.price
                }
            }
            PaymentMethod.CARD -> {
                // Card prices come from the cached business plan; the monthly price falls back to
                // 14.99 and the annual one keeps its fallback. Card has no introductory price, so
                // the save badge is hidden.
                val plan = Cache.planPrices["business"]

                val regularPrice = localPrice(plan?.get("month")) ?: 14.99
                localPrice(plan?.get("year"))?.let { annualRegularPrice = it }

                val fmt = cardCurrencyCode.toCurrencyFormat()
                monthlyPrice = fmt.format(regularPrice)
                annualPrice = fmt.format(annualRegularPrice)
                annualIntroductoryPrice = null
            }
        }

        // The badge shows the percentage from Iab.discountPercent for the introductory price
        // against the regular annual price, with a leading "!" and a trailing ASCII or full-width
        // exclamation mark removed; this method never makes a hidden badge visible again.
        annualIntroductoryPrice?.let {
            tvSave.text = formatString(R.string.save_d, Iab.discountPercent(it, annualRegularPrice))
                .removePrefix("!")
                .removeSuffix("!")
                .removeSuffix("\uff01")
        } ?: run {
            tvSave.isVisible = false
        }

        // The monthly label offers to keep the same price only when the loaded monthly SKU is that
        // versioned business SKU and a replaced purchase holds the pro monthly SKU. The price goes
        // on a second line in small accent-coloured text, left empty when no price is known, and
        // the whole label is parsed as HTML.
        bUpgradeMonthly.text = ((if (monthlySubscription?.sku == "com.dorderio.business.monthly.2"
            && purchasesToReplace?.any { it.skus.contains("com.dorderio.pro.monthly.3") } == true
        ) {
            string(R.string.change_plan_keep_same_price)
        } else {
            switchMonthly()
        }) + """<br><font color="${accentColor().hex}"><small>${
            monthlyPrice?.let { formatString(R.string.s_per_month, it) }.orEmpty()
        }</small></font>""").toHtml()

        // A highlight colour that is not light is replaced. When the background's lightness equals
        // the dark-theme flag (for example, a light background in a dark theme), the inverse
        // secondary text colour is used, falling back to the highlight; otherwise the accent
        // colour is used.
        var annualColor = highlightColor()
        val annualTitle = if (annualSubscription?.sku == "com.dorderio.business.yearly.2"
            && purchasesToReplace?.any { it.skus.contains(ProductIds.proAnnual) } == true
        ) {
            string(R.string.change_plan_keep_same_price)
        } else if (purchasesToReplace?.any { it.skus.any { it.contains(".pro.") } } == true) {
            string(R.string.switch_to_annual_plan)
        } else {
            string(R.string.start_annual_subscription)
        }

        if (!isLightColor(annualColor)) {
            annualColor = if (isLightColor(backgroundColor()) == isDarkTheme())
                attributeColor(android.R.attr.textColorSecondaryInverse, annualColor)
            else
                accentColor()
        }

        bUpgradeAnnually.text = (annualTitle + "<br>" +
                """<font color="${annualColor.hex}"><small>${
                    annualPrice?.let { formatString(R.string.s_per_year, it) } ?: ""
                }</small></font>""").toHtml()

        // The skip listener is attached only here, so skip does nothing until updatePrices has run
        // at least once.
        bSkip.setOnClickListener { finish() }
    }

    /**
     * Uses "switch" wording whenever any replaced purchase is a pro SKU; otherwise it uses start
     * wording.
     */
    private fun switchMonthly(): String = if (
        purchasesToReplace?.any {
            it.skus.any { it.contains(".pro.") }
        } == true
    )
        string(R.string.switch_to_monthly_plan)
    else
        string(R.string.start_monthly_subscription)
}
