/*
 * Shows a timed credit-pack offer with a two-minute countdown, compares the full and discounted
 * prices of two products, and lets the user buy the discounted pack or skip. onCreate reads the
 * offer from the intent, restores the counter and the reacted flag, and may finish at once when
 * the offer is no longer valid. setupViews binds the views, applies remote wording and starts the
 * countdown on the main-thread handler. Billing callbacks fill fullPriceSku and
 * discountedPriceSku, and showPrices renders them for the selected payment method. Every call to
 * finish records a skip in userPrefs.
 */
package com.dorderio.app.activity

import com.dorderio.app.utilities.Analytics
import analytics.OfferListener
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.AdapterView
import com.dorderio.core.base.prefs as defaultPrefs
import com.dorderio.core.base.editor
import com.dorderio.core.base.formatString as formattedString
import com.dorderio.core.base.getInt
import com.dorderio.core.base.fitInsets as insetBottom
import com.dorderio.core.util.lifted
import com.dorderio.core.base.pluralString
import com.dorderio.core.base.set as putBoolean
import com.dorderio.core.base.resourceByName as resourceId
import com.dorderio.core.base.resString as stringResource
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Event
import com.dorderio.app.model.LimitedOffer
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.utilities.BillingHelper
import com.dorderio.app.utilities.CreditsIab
import com.dorderio.app.utilities.Iab
import com.dorderio.app.utilities.canOfferCredits
import com.dorderio.app.utilities.test.creditPacks
import com.dorderio.app.utilities.userPrefs
import com.dorderio.app.utilities.withTracking
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.extractInt
import com.dorderio.core.util.optStringOrNull
import com.dorderio.core.util.readObject
import com.dorderio.menus.R
import com.google.gson.reflect.TypeToken
import com.dorderio.core.util.formatDuration as formatTimer
import com.dorderio.core.util.logThrowable
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_credit_offer.*
import com.dorderio.core.util.fromHtml as toHtml

/**
 * If the Intent specifies 'FROM_REDIRECT' as true, the offer is shown without checking whether the limited offer
 * is still valid.
 */

class CreditOfferActivity : ToolbarActivity(), CreditsIab, OfferListener, AdapterView.OnItemSelectedListener {

    /**
     * Created lazily by the billingHelper getter and destroyed in onDestroy.
     */
    private var cachedBillingHelper: BillingHelper? = null
    override var purchases: List<Purchase>? = null
    override var trackingSource: String? = null
    /**
     * onCreate appends a space and the repeat count when that count is positive. For example, a
     * repeat count of 2 turns "" into " 2".
     */
    override var offerReason: String = ""

    private var fullPriceSku: SkuDetails? = null
    private var discountedPriceSku: SkuDetails? = null
    override val productIds = listOf("credits.3.full.1", "credits.3.discount.1")

    private lateinit var limitedOffer: LimitedOffer
    /**
     * Becomes true on buy, on skip, or when an invalid offer is closed. Once it is true,
     * countdownTask stops reposting itself. It is saved as "REACTED" so it survives recreation.
     */
    private var reacted = false
    private lateinit var mainThreadHandler: Handler
    /**
     * Decremented once per tick and saved as "COUNTER", so a recreated screen resumes from the
     * same value.
     */
    private var secondsLeft = 120 // 2 minutes
    /**
     * Decrements before doing anything else and reposts itself every 1000 ms. Starting from 120,
     * the 120th tick reaches 0 and stops the chain.
     */
    private val countdownTask = object : Runnable {
        override fun run() {
            secondsLeft--

            if (!canOfferCredits())
                finish()
            else {
                tvCounter?.text =
                    formatTimer(TimeUnit.SECONDS.toMillis(secondsLeft.toLong()), TimeUnit.MINUTES.toMillis(1))

                // Rescheduling stops once the activity is destroyed or the user has reacted, so no
                // tick runs after that.
                if (!isDestroyed && !reacted) {
                    if (secondsLeft > 0) {
                        mainThreadHandler.postDelayed(this, 1000)
                    } else if (!isLeaving()) {
                        Analytics.logEvent("Timed credit offer lapsed", mapOf("reason" to offerReason))

                        // The offer lapses on its own only when remote config sets
                        // pricing.lapse_offers. Clicking bSkip sets reacted and finishes.
                        // Otherwise the screen stays with the counter at zero.
                        Dorderio.remoteConfig?.optJSONObject("pricing")?.let { pricing ->
                            if (pricing.optBoolean("lapse_offers"))
                                bSkip.callOnClick()
                        }
                    }
                }
            }
        }
    }

    /**
     * The first product in skus is priced as the full pack and the last as the discounted one.
     */
    override fun showPrices(paymentMethod: PaymentMethod) {
        val priceFull = skus.first().getPriceAmount(fullPriceSku, paymentMethod)
        val priceDiscounted = skus.last().getPriceAmount(discountedPriceSku, paymentMethod)

        val strPriceFull = skus.first().getPrice(fullPriceSku, paymentMethod)
        val strPriceDiscounted = skus.last().getPrice(discountedPriceSku, paymentMethod)

        // For Google Play the credit count is parsed from the discounted SKU's description. Other
        // methods, or a description without a number, fall back to the largeCreditPackAmount
        // preference, which defaults to 30.
        val n = (if (paymentMethod == PaymentMethod.GOOGLE) discountedPriceSku?.description?.extractInt() else null)
            ?: defaultPrefs().getInt("largeCreditPackAmount", 30)

        tvDescription.text = stringResource(R.string.stock_up_on_credits_and_unlock_tons_of_content_as_you_go).toHtml()

        tvPriceFull.text = strPriceFull

        tvPriceDiscounted.text = pluralString(R.plurals.p_s2_for_d1_credits, n, strPriceDiscounted)

        tvSave.text = formattedString(R.string.save_d, Iab.discountPercent(priceDiscounted, priceFull))
    }

    // GUI ---------------------------------------------------------------------------------------------------------------

    override fun setupViews(savedInstanceState: Bundle?) {
        creditPacks.dropDown.paymentMethod.set(sPaymentMethod)
        creditPacks.button.buy.set(bBuyCredit)

        appBar?.lifted(true)
        llBottomHalf.insetBottom(true)

        // Shows the current, possibly restored, value before the first tick, so the counter never
        // starts blank.
        tvCounter.text = formatTimer(TimeUnit.SECONDS.toMillis(secondsLeft.toLong()), TimeUnit.MINUTES.toMillis(1))

        // A selection is routed through onItemSelected to CreditsIab.
        sPaymentMethod.adapter = Iab.PaymentMethodAdapter(this)
        sPaymentMethod.onItemSelectedListener = this

        // Buying always targets the discounted product, the last entry of skus.
        bBuyCredit.setOnClickListener {
            reacted = true
            buy(skus.last())
        }

        bSkip.setOnClickListener {
            reacted = true
            finish()
        }

        // Remote wording holds resource names that are resolved to string IDs. Any failure is
        // logged and the layout's default texts stay in place.
        Dorderio.remoteConfig?.optJSONObject("pricing")?.optJSONObject("offer_wording")?.let { wording ->
            try {
                wording.optStringOrNull("cta_credits")?.let {
                    bBuyCredit.setText(it.resourceId("string"))
                }

                wording.optStringOrNull("title_credits")?.let {
                    tvOfferHeadline.setText(it.resourceId("string"))
                }
            } catch (e: Throwable) {
                logThrowable(6, e)
            }
        }

        verifyExistingPurchase()

        // No countdown starts when reacted was restored as true.
        if (!reacted) mainThreadHandler.postDelayed(countdownTask, 1000)
    }

    override fun onProgressChanged(show: Boolean) { }

    override val layoutResId get() = R.layout.activity_credit_offer

    // BillingIab ---------------------------------------------------------------------------------------------

    override fun String.tracked(): String = withTracking(trackingSource)

    override val billingHelper: BillingHelper
        get() {
            if (cachedBillingHelper == null)
                cachedBillingHelper = BillingHelper()
            return cachedBillingHelper!!
        }

    /**
     * Each SKU is matched by product ID, and a missing product leaves its field null. Prices are
     * drawn here only for Google Play; other methods are drawn through the paymentMethod setter.
     */
    override fun setProductDetails(productDetails: List<SkuDetails>) {
        fullPriceSku = productDetails.firstOrNull { it.sku == skus.first() }
        discountedPriceSku = productDetails.firstOrNull { it.sku == skus.last() }

        paymentMethod.let {
            if (it == PaymentMethod.GOOGLE)
                showPrices(it)
        }
    }

    /**
     * Returns the full-price details for skus.first() or "credits.3.full.1". Any other product ID
     * maps to the discounted details.
     */
    override fun skuDetails(product: String): SkuDetails? =
        if (product != skus.first() && product != productIds.first()) discountedPriceSku else fullPriceSku

    /**
     * When billing is available, the payment method switches to card before the existing purchase
     * is verified again.
     */
    override fun retryPurchase() {
        if (isBillingAvailable)
            paymentMethod = PaymentMethod.CARD

        verifyExistingPurchase()
    }

    /**
     * Maps the spinner position to an enum ordinal. Without a spinner, position 0 selects the
     * first PaymentMethod.
     */
    override var paymentMethod: PaymentMethod
        get() = PaymentMethod.values()[sPaymentMethod?.selectedItemPosition ?: 0]
        set(value) = changePaymentMethod(value) {
            // The spinner selection and price refresh run only while the spinner exists.
            sPaymentMethod?.let {
                it.setSelection(value.ordinal)
                showPrices(value)
            }
        }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) =
        super<CreditsIab>.onItemSelected(parent, view, position, id)

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit

    /**
     * Disconnects billing, then finishes whatever credits() returns, if it returns anything.
     */
    override fun onPurchaseFailed(error: String?) {
        disconnectBilling()
        credits()?.finish()
    }

    // System Callbacks ---------------------------------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        // Without an "OFFER" extra, a default credits offer with empty text and 0L is used.
        limitedOffer = intent.extras?.readObject("OFFER", object : TypeToken<LimitedOffer>() {})
            ?: LimitedOffer("credits", "", 0L)

        // State is restored and the handler is created before the super onCreate calls run.
        if (savedInstanceState != null) {
            secondsLeft = savedInstanceState.getInt("COUNTER")
            reacted = savedInstanceState.getBoolean("REACTED")
        } else {
            userPrefs.putBoolean("prefsKeySeenCreditPacksScreen", true)
        }

        mainThreadHandler = Handler(Looper.getMainLooper())

        super<ToolbarActivity>.onCreate(savedInstanceState)

        super<CreditsIab>.onCreate(savedInstanceState)

        val dayRepeat = userPrefs.getInt("prefsKeyLimitedOfferRepeat")

        if (dayRepeat > 0) {
            offerReason += " $dayRepeat"
        }

        // Screen and offer analytics fire only on a fresh start, not after recreation.
        if (savedInstanceState == null) {
            trackScreen("credit packs")
            Analytics.logOfferShown("credits", offerReason)
        }

        // A fresh start that is not a redirect and holds an invalid offer closes at once. It skips
        // the discount flag below but still records a skip through finish.
        if (!intent.getBooleanExtra("FROM_REDIRECT", false) && savedInstanceState == null && !limitedOffer.isValid("credits", null)) {
            finish()
            reacted = true

            return
        }

        // prefsKeyOfferingDiscount stays true while the offer is visible. onPause clears it, and
        // onStart and onResume set it again for a redirect or a valid offer.
        userPrefs.putBoolean("prefsKeyOfferingDiscount", true)
    }

    override fun onResume() {
        super.onResume()

        if (intent?.getBooleanExtra("FROM_REDIRECT", false) == true || limitedOffer.isValid("credits"))
            userPrefs.putBoolean("prefsKeyOfferingDiscount", true)
    }

    override fun onPause() {
        userPrefs.putBoolean("prefsKeyOfferingDiscount", false)

        super.onPause()
    }

    override fun onStart() {
        super.onStart()

        // Billing reconnects on every start.
        connectBilling(null)

        if (intent?.getBooleanExtra("FROM_REDIRECT", false) == true || limitedOffer.isValid("credits", null))
            userPrefs.putBoolean("prefsKeyOfferingDiscount", true)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super<ToolbarActivity>.onSaveInstanceState(outState)

        super<CreditsIab>.onSaveInstanceState(outState)

        outState.putInt("COUNTER", secondsLeft)
        outState.putBoolean("REACTED", reacted)
    }

    override fun onDestroy() {
        // The billing helper is destroyed before the activity's own teardown.
        billingHelper.destroy()
        super<ToolbarActivity>.onDestroy()
    }

    override fun onBillingIdle() {}

    override fun onBillingDisconnected() {}

    /**
     * Back navigation is always reported as blocked, whatever super returns.
     */
    override fun onBackNavigationBlocked(): Boolean {
        super.onBackNavigationBlocked()

        return true
    }

    override fun onEventMainThread(event: Event) = super<CreditsIab>.onEventMainThread(event)

    /**
     * Committed synchronously before the activity closes. The write marks the offer as skipped,
     * stores the time and increments the repeat count, for example from 2 to 3.
     */
    override fun finish() {
        userPrefs.editor()
            .putBoolean("prefsKeySkippedCreditsOffer", true)
            .putLong("prefsKeyLastSkippedLimitedOffer", System.currentTimeMillis())
            .putInt("prefsKeyLimitedOfferRepeat", userPrefs.getInt("prefsKeyLimitedOfferRepeat") + 1)
            .commit()
        super.finish()
    }
}
