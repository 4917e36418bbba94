/*
 * Shows a timed, discounted upgrade offer and runs its purchase flow through the SubscriptionIab
 * interface. onCreate resolves which offer and product lines to show, from saved state, intent
 * extras or defaults, and may finish at once if the offer is no longer active. onCreateView wires
 * the views, applies remote wording and prices, and starts a once-a-second countdown on the
 * main-thread handler. setDetails, onSubscriptionStateChanged and the payment spinner all feed
 * updatePrices, which compares the full-price and discounted products and renders the percentage
 * off. The reacted flag, saved across recreation, stops the countdown once the user acts or the
 * screen closes.
 */
package com.dorderio.app.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.RelativeLayout
import com.dorderio.app.utilities.Analytics
import analytics.OfferListener
import com.dorderio.app.utilities.appLocale
import com.dorderio.core.base.colorOf as colorCompat
import com.dorderio.core.base.prefs as defaultPreferences
import com.dorderio.core.base.displayMetrics
import com.dorderio.core.base.editor
import com.dorderio.core.base.formatString as format
import com.dorderio.core.base.getDouble
import com.dorderio.core.base.getInt
import com.dorderio.core.base.resourceByName as identifier
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.base.removePref as removeKey
import com.dorderio.core.base.set as setBoolean
import com.dorderio.core.base.resString as string
import com.dorderio.core.base.hex as toHexColor
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Event
import com.dorderio.app.model.LimitedOffer
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.utilities.BillingHelper
import com.dorderio.app.utilities.Iab
import com.dorderio.app.utilities.SubscriptionIab
import com.dorderio.app.utilities.canShowOffers
import com.dorderio.app.utilities.displayName
import com.dorderio.app.utilities.isPdfEditor
import com.dorderio.app.utilities.isPro
import com.dorderio.app.utilities.skusForProductLine
import com.dorderio.app.utilities.test.upgrade
import com.dorderio.app.utilities.toPriceString
import com.dorderio.app.utilities.trackedSku
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.deserialize
import com.dorderio.core.util.deserializeExtra
import com.dorderio.core.util.optStringOrNull
import com.dorderio.core.util.percentSign
import com.dorderio.core.util.styled
import com.dorderio.core.util.textString
import com.dorderio.menus.R
import com.google.gson.reflect.TypeToken
import kotlinx.android.synthetic.main.activity_upgrade_offer.*
import com.dorderio.core.util.fromHtml
import com.dorderio.core.util.formatDuration
import com.dorderio.core.util.logThrowable
import java.util.concurrent.TimeUnit

/**
 * An upgrade screen for a limited upgrade offer.
 */
class UpgradeOfferActivity : ToolbarActivity(), SubscriptionIab, OfferListener, AdapterView.OnItemSelectedListener {
    /**
     * The getter maps the spinner position to the PaymentMethod with that ordinal and falls back
     * to the first value while the spinner is null. The setter does nothing when the spinner is
     * null.
     */
    override var paymentMethod: PaymentMethod
        get() = PaymentMethod.values()[sPaymentMethod?.selectedItemPosition ?: 0]
        set(value) {
            sPaymentMethod?.apply {
                setSelection(value.ordinal)
                updatePrices(value)
            }
        }

    override var extraData: Any? = null
    override var purchasesToReplace: List<Purchase>? = null
    /**
     * Any product id containing ".discount." resolves to the discounted details; every other id
     * resolves to the full-price details, which may still be null before setDetails runs.
     */
    override fun getDetailsForProduct(product: String): SkuDetails? = if (product.contains(".discount.")) discountSubscription else monthlyDetails
    override var isLaunchedWithDetails = false
    override var accountId: String? = null
    override var isPendingPurchase = false
    override lateinit var cancelledOrderIds: Set<String>
    override var retryCount: Int = 0

    override lateinit var accountHoldOrderIds: Set<String>
    override var accountHoldProductIds: List<String>? = null

    override fun isUpgradeEnabled() = false
    override fun onProductLoaded(productId: String) {}
    override fun onLoadingChanged(enabled: Boolean) {}
    override var lastPurchase: Purchase? = null
    override var isBillingReady: Boolean = false
    private var helper: BillingHelper? = null
    /**
     * Creates the helper on first access and keeps it for the activity's lifetime; onDestroy
     * releases it.
     */
    override val billingHelper: BillingHelper
        get() {
            if (helper == null) helper = BillingHelper()
            return helper!!
        }

    override var reason = ""
    override fun onSkip() {}
    override fun isDialog() = false
    override fun showsAds() = false
    override fun onDismiss() {}
    override val menuId: Int
        get() = 0

    override fun isUserPro() = isPro

    override val isFullScreen = true

    /**
     * These defaults are replaced in onCreate by saved state or intent values whenever those are
     * non-null.
     */
    private var productLine = "pro_plus_annual"
    private var discountProductLine = "pro_plus_annual_discount"
    private var monthlyDetails: SkuDetails? = null
    private var discountSubscription: SkuDetails? = null
    /**
     * Derived only from the discount product line's name, so a line such as
     * "pro_plus_monthly_discount" makes this false.
     */
    val isAnnualPlan: Boolean get() = discountProductLine.contains("annual")
    /**
     * Seconds left on the offer; each countdown tick decrements it, so the first tick after 180
     * shows 179.
     */
    private var counter = 180
    /**
     * Set once the user taps upgrade or skip, or the offer turns out inactive; while true the
     * countdown stops rescheduling itself.
     */
    private var reacted = false

    private val countdownTask = object : Runnable {
        override fun run() {
            // The value is decremented before it is displayed, so a restored counter continues
            // from the saved value minus one.
            counter--
            if (!canShowOffers())
                finish()
            else {
                tvCounter?.text = TimeUnit.SECONDS.toMillis(counter.toLong()).formatDuration(TimeUnit.MINUTES.toMillis(1))

                // Rescheduling stops once the activity is destroyed or the user has reacted;
                // otherwise the task reposts itself every second until the counter reaches zero.
                if (!isDestroyed && !reacted) {
                    if (counter > 0)
                        mainThreadHandler.postDelayed(this, 1000L)
                    else if (!isSkipEnabled()) {
                        // The offer ran out; the remote config decides whether to skip it automatically
                        Analytics.track("Timed upgrade offer lapsed", mapOf("reason" to reason))
                        // The lapse only closes the screen when the "pricing" object carries
                        // lapse_offers set to true; otherwise the screen stays open at zero.
                        Dorderio.remoteConfig?.optJSONObject("pricing")?.let {
                            if (it.optBoolean("lapse_offers"))
                                bSkip.callOnClick()
                        }
                    }
                }
            }
        }
    }

    private lateinit var mainThreadHandler: Handler

    override val layoutId: Int
        get() = R.layout.activity_upgrade_offer

    /**
     * Picks one full-price and one discounted SkuDetails from the loaded list, each as the first
     * match in its candidate SKU order.
     */
    override fun setDetails(details: List<SkuDetails>) {
        val fullPriceSkus = skusForProductLine(
            productLine,
            listOf(if (productLine.contains("annual")) "com.dorderio.pro.yearly.2" else "com.dorderio.pro.monthly.2")
        ).map { it.tracked }

        val discountSkus = skusForProductLine(
            discountProductLine,
            listOf(if (isAnnualPlan) "com.dorderio.pro.yearly.discount.2" else "com.dorderio.pro.monthly.discount.1")
        ).map { it.tracked }

        // Sorting by position in the candidate list makes order decide ties; for example, with
        // candidates [A, B] and details containing B then A, A is chosen.
        monthlyDetails = details.asSequence().filter {
            it.sku in fullPriceSkus
        }.sortedBy { fullPriceSkus.indexOf(it.sku) }.firstOrNull()

        discountSubscription = details.asSequence().filter {
            it.sku in discountSkus
        }.sortedBy { discountSkus.indexOf(it.sku) }.firstOrNull()

        // Prices refresh here only for the GOOGLE method; the other methods use stored or default
        // prices that do not depend on these details.
        if (paymentMethod == PaymentMethod.GOOGLE)
            updatePrices(paymentMethod)
    }

    private lateinit var limitedOffer: LimitedOffer

    override fun hasToolbarBackButton() = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // A missing or undeserializable offer falls back to an annual "upgrade" offer built with
        // 0L.
        limitedOffer = intent.extras?.deserialize("OFFER", object : TypeToken<LimitedOffer>() {})
            ?: LimitedOffer("upgrade", "annual", 0L)

        // Saved state takes priority and restores the countdown and reacted flag; a fresh start
        // instead derives both product lines from intent extras or from the offer's period.
        val (productLine, discountProductLine) = with(savedInstanceState) {
            if (this != null) {
                counter = getInt("COUNTER")
                reacted = getBoolean("REACTED")
                getString("FULL_PRICE_PRODUCT_LINE") to getString("PRODUCT_LINE")
            } else {
                userPrefs.setBoolean("prefsKeySeenUpgradeScreen", true)

                (intent.getStringExtra("FULL_PRICE_PRODUCT_LINE")
                    ?: if (limitedOffer.period == "monthly") "pro_plus_monthly" else "pro_plus_annual") to
                        (intent.getStringExtra("PRODUCT_LINE")
                            ?: if (limitedOffer.period == "monthly") "pro_plus_monthly_discount" else "pro_plus_annual_discount")
            }
        }

        // A null restored value keeps the field's default instead of overwriting it with null.
        productLine?.let { this.productLine = it }
        discountProductLine?.let { this.discountProductLine = it }

        mainThreadHandler = Handler(Looper.getMainLooper())

        // Preloaded details are used only when both extras are present; the non-null assertions
        // rely on that check.
        if (intent.hasExtra("FULL_PRICE_PRODUCT_DETAILS") && intent.hasExtra("PRODUCT_DETAILS")) {
            isLaunchedWithDetails = true
            monthlyDetails = SkuDetails(intent.getStringExtra("FULL_PRICE_PRODUCT_DETAILS")!!)
            discountSubscription = SkuDetails(intent.getStringExtra("PRODUCT_DETAILS")!!)
            purchasesToReplace = intent.deserializeExtra("PURCHASES_TO_REPLACE", object : TypeToken<List<Purchase>>() {})
            accountHoldProductIds = intent.extras?.deserialize("ACCOUNT_HOLD_PRODUCT_IDS", object : TypeToken<List<String>>() {})
        }

        intent.getStringExtra("reason")?.let { reason = it }
        onCreateIab(savedInstanceState)
        super<ToolbarActivity>.onCreate(savedInstanceState)

        // The repeat count is appended to the reason before tracking, so reason "menu" with repeat
        // 2 is tracked as "menu 2".
        val repeat = userPrefs.getInt("prefsKeyLimitedOfferRepeat")

        if (repeat > 0)
            reason = "$reason $repeat"

        // Runs only on first creation, so recreating the activity after rotation does not track
        // the screen twice.
        if (savedInstanceState == null) {
            defaultPreferences().removeKey("prefsKeyShowUpgradeScreenOnOpenApp")
            trackOpened("upgrade")
            Analytics.trackScreen("upgrade", reason)
        }

        // Redirected launches skip the activity check. Finishing here goes through the finish
        // override, which records a skip and bumps the repeat count, and reacted keeps
        // onCreateView from starting the countdown.
        if (!intent.getBooleanExtra("FROM_REDIRECT", false) && savedInstanceState == null) {
            if (!limitedOffer.isActive("upgrade")) {
                finish()
                reacted = true
                return
            }
        }

        userPrefs.setBoolean("prefsKeyOfferingDiscount", true)
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        setUpIab()

        upgrade.dropDown.paymentMethod.set(sPaymentMethod)
        upgrade.button.skip.set(bSkip)
        upgrade.button.upgrade.set(bUpgrade)

        // Pins the measured width and height after the first layout, so later content changes do
        // not resize these containers.
        llContent.onLaidOut {
            it.layoutParams = it.layoutParams.apply { width = it.measuredWidth }
        }

        llUpgrade.onLaidOut {
            it.layoutParams = it.layoutParams.apply { height = it.measuredHeight }
        }

        tvCounter.text = TimeUnit.SECONDS.toMillis(counter.toLong()).formatDuration(TimeUnit.MINUTES.toMillis(1))

        tvTemplatesFeature.text = fromHtml(string(R.string.get_access_to_1000s_of_premium_templates))

        // On screens at or below 480 dpi one feature row is hidden, which row depending on
        // isPdfEditor.
        if (displayMetrics.densityDpi <= 480)
            (if (isPdfEditor) llTemplatesFeature else llPdfFeature).visibility = View.GONE

        sPaymentMethod.adapter = Iab.PaymentMethodAdapter(this)
        sPaymentMethod.onItemSelectedListener = this
        // The spinner stays hidden, so the payment method stays at the first value unless the
        // setter changes it.
        sPaymentMethod.visibility = View.GONE

        bUpgrade.setOnClickListener {
            reacted = true
            // Without loaded discount details, the hard-coded discount SKU for the plan period is
            // tracked and purchased instead.
            upgrade(discountSubscription?.sku
                ?: (if (isAnnualPlan) "com.dorderio.pro.yearly.discount.2" else "com.dorderio.pro.monthly.discount.1").tracked)
        }

        bSkip.setOnClickListener {
            reacted = true
            finish()
        }

        // Margins are read before layout and written back once bSkip is laid out, so anything that
        // alters them in between is undone.
        val skipTopMargin = (bSkip?.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0
        val skipLeftMargin = (bSkip?.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0
        val skipRightMargin = (bSkip?.layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0

        bSkip.onLaidOut {
            (it.layoutParams as? ViewGroup.MarginLayoutParams)?.let { params ->
                params.topMargin = skipTopMargin
                params.leftMargin = skipLeftMargin
                params.rightMargin = skipRightMargin
                it.layoutParams = params
            }
        }

        // Remote wording names string resources. A name containing "_s_", or starting with "s_" or
        // ending with "_s", is treated as a format template filled with displayName, with all-caps
        // turned off; for example, "title_s" is formatted while "title" is set directly.
        Dorderio.remoteConfig?.optJSONObject("pricing")?.optJSONObject("offer_wording")?.let {
            try {
                it.optStringOrNull("cta")?.let { cta ->
                    bUpgrade.setText(identifier(cta, "string"))
                }

                it.optStringOrNull("title")?.let { title ->
                    if (!title.contains("_s_") && !title.startsWith("s_") && !title.endsWith("_s"))
                        tvOfferHeadline.setText(identifier(title, "string"))
                    else {
                        tvOfferHeadline.isAllCaps = false
                        tvOfferHeadline.text = format(identifier(title, "string"), displayName)
                    }
                }

                it.optStringOrNull("badge")?.let { badge ->
                    if (!badge.contains("_s_") && !badge.startsWith("s_") && !badge.endsWith("_s"))
                        tvOfferBadge.setText(identifier(badge, "string"))
                    else {
                        (tvOfferBadge.layoutParams as? RelativeLayout.LayoutParams)?.apply {
                            removeRule(RelativeLayout.CENTER_HORIZONTAL)
                            addRule(RelativeLayout.ALIGN_START, R.id.tvOfferHeadline)
                        }
                        tvOfferBadge.isAllCaps = false
                        tvOfferBadge.text = format(identifier(badge, "string"), displayName)
                    }
                }
            } catch (e: Throwable) {
                // Any failure, such as a name with no matching resource, is logged and leaves the
                // layout's wording in place.
                logThrowable(6, e)
            }
        }

        updatePrices(paymentMethod)

        // A restored or inactive session that already reacted never restarts the countdown.
        if (!reacted)
            mainThreadHandler.postDelayed(countdownTask, 1000L)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super<ToolbarActivity>.onSaveInstanceState(outState)
        super<SubscriptionIab>.onSaveInstanceState(outState)
        // Keys match those read back in onCreate, so counter, reacted state and both product lines
        // survive recreation.
        outState.putInt("COUNTER", counter)
        outState.putBoolean("REACTED", reacted)
        outState.putString("FULL_PRICE_PRODUCT_LINE", productLine)
        outState.putString("PRODUCT_LINE", discountProductLine)
    }

    override fun onDestroy() {
        billingHelper.release()
        super<ToolbarActivity>.onDestroy()
    }

    override fun onStart() {
        super<ToolbarActivity>.onStart()
        // Looks up existing purchases each time the activity becomes visible.
        checkPurchases(null)

        // The offering flag is set while the screen is visible and the offer applies, and onPause
        // clears it again.
        if (intent?.getBooleanExtra("FROM_REDIRECT", false) == true ||
            limitedOffer.isActive("upgrade", null)
        ) userPrefs.setBoolean("prefsKeyOfferingDiscount", true)
    }

    override fun onResume() {
        super.onResume()

        if (intent?.getBooleanExtra("FROM_REDIRECT", false) == true ||
            limitedOffer.isActive("upgrade")
        ) userPrefs.setBoolean("prefsKeyOfferingDiscount", true)
    }

    override fun onPause() {
        userPrefs.setBoolean("prefsKeyOfferingDiscount", false)
        super.onPause()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super<ToolbarActivity>.onActivityResult(requestCode, resultCode, data)
        handleActivityResult(requestCode)
    }

    override fun onEventMainThread(event: Event) {
        handleEvent(event)
    }

    override fun onUpPressed(): Boolean {
        super.onUpPressed()
        return true
    }

    override fun onSubscriptionStateChanged() {
        super.onSubscriptionStateChanged()
        updatePrices(paymentMethod)
    }

    override val String.tracked: String
        get() = trackedSku(this, accountId)

    override fun finish() {
        // Every finish records a skip with the current time and increments the repeat count, for
        // example from 2 to 3; commit writes synchronously before the activity closes.
        userPrefs.editor().putBoolean("prefsKeySkippedUpgradeOffer", true)
            .putLong("prefsKeyLastSkippedLimitedOffer", System.currentTimeMillis())
            .putInt(
                "prefsKeyLimitedOfferRepeat",
                (userPrefs.getInt("prefsKeyLimitedOfferRepeat") + 1)
            ).commit()
        super.finish()
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The spinner position is used directly as the PaymentMethod ordinal, matching the getter
        // above.
        updatePrices(PaymentMethod.values()[position])
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }

    @SuppressLint("SetTextI18n")
    override fun updatePrices(paymentMethod: PaymentMethod) {
        var isStandardProductLineAnnual = productLine.contains("annual")
        var isDiscountProductLineAnnual = isAnnualPlan

        var standardPriceF = 59.4
        val discountedPriceF: Double
        val discountPriceFormatted: String

        when (paymentMethod) {
            PaymentMethod.GOOGLE, PaymentMethod.GOOGLE_PAY -> {
                if (!isStandardProductLineAnnual)
                    standardPriceF = 9.95
                val defaultDiscountedPrice = if (isDiscountProductLineAnnual) 35.6 else 4.95

                // The chosen value is c() when positive and e() otherwise, and dividing by 1E6
                // scales it into the price units used below; the formatted text is picked from b()
                // or d() under the same test.
                monthlyDetails?.let { standardPriceF = (if (it.c() > 0L) it.c() else it.e()) / 1E6 }
                discountedPriceF = discountSubscription?.let { (if (it.c() > 0L) it.c() else it.e()) / 1E6 }
                    ?: defaultDiscountedPrice
                discountPriceFormatted = discountSubscription?.let { if (it.c() > 0L) it.b() else it.d() }
                    ?: toPriceString(defaultDiscountedPrice)

                // Once details are loaded, the annual flags follow the real SKU's ".yearly."
                // marker instead of the product line names.
                monthlyDetails?.sku?.let { isStandardProductLineAnnual = it.contains(".yearly.") }
                discountSubscription?.sku?.let { isDiscountProductLineAnnual = it.contains(".yearly.") }
            }
            PaymentMethod.CARD -> {
                // Card prices come from stored preferences, with the same defaults as the Google
                // branch when a key is absent.
                standardPriceF = defaultPreferences().getDouble(
                    if (isStandardProductLineAnnual) "annualSubscriptionPrice"
                    else "monthlySubscriptionPrice",
                    if (isStandardProductLineAnnual) 59.4 else 9.95
                )
                discountedPriceF = defaultPreferences().getDouble(
                    if (isDiscountProductLineAnnual) "annualDiscountSubscriptionPrice"
                    else "monthlyDiscountSubscriptionPrice",
                    if (isDiscountProductLineAnnual) 35.6 else 4.95
                )
                discountPriceFormatted = toPriceString(discountedPriceF)
            }
        }

        val template = R.string.only_s_per_month

        // For example, an annual standard at 59.4 against a monthly discount gives 59.4 / 12 =
        // 4.95 per month; a monthly standard at 9.95 against an annual discount becomes 9.95 × 12
        // = 119.4 per year.
        if (isStandardProductLineAnnual && !isDiscountProductLineAnnual) {
            tvPriceDiscounted.text = format(R.string.only_s_per_month, discountPriceFormatted).styled
            standardPriceF /= 12
        } else if (!isStandardProductLineAnnual && isDiscountProductLineAnnual) {
            standardPriceF *= 12
            tvPriceDiscounted.text = format(R.string.only_s_per_year, discountPriceFormatted).styled
        } else tvPriceDiscounted.text = format(if (isDiscountProductLineAnnual) R.string.only_s_per_year else template, discountPriceFormatted).styled

        if (isDiscountProductLineAnnual) {
            // Annual discounts also show a weekly figure formatted like the discounted price, for
            // example 35.6 / 52 ≈ 0.68, appended in gray brackets.
            val priceFormattedWeekly = formatPriceLike(discountPriceFormatted, discountedPriceF / 52)
            tvPriceDiscounted.text = fromHtml("${tvPriceDiscounted.textString}<font color='${colorCompat(R.color.gray6).toHexColor()}'>${format(R.string.s1_s2_in_brackets, "", format(R.string.s_per_week, priceFormattedWeekly))}</font>")
        }

        val percentOff = Iab.discountPercent(discountedPriceF, standardPriceF)

        tvUpgradeTitle?.text = format(R.string.get_pro_plus_at_d_percent_off, percentOff)
        tvUpgradeTitle?.textString?.let {
            // The underline is kept only when the localized title ends with " Off", '%' or the
            // locale's percent sign.
            if (!it.endsWith(" Off") && !it.endsWith('%') && !it.endsWith(appLocale.percentSign))
                ivUnderline?.visibility = View.GONE
        }

        // Leading and trailing exclamation marks, including the full-width form, are stripped from
        // the localized save text.
        tvSave?.text = format(R.string.save_d, percentOff).removePrefix("!").removeSuffix("!").removeSuffix("\uff01")
    }
}
