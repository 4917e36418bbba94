package com.dorderio.app.utilities

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.model.Event
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.network.FirestarterK
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.Logger
import org.json.JSONObject
import java.text.NumberFormat
import java.util.Currency

/**
 * The credit-pack purchase engine, implemented by the credit offer screen. Credit packs are
 * consumable Play products: a purchase Play reports goes to the server, and only the credits the
 * server then reports count; the purchase is consumed after the server took it.
 */
interface CreditsIab : Iab, AdapterView.OnItemSelectedListener {
    val productIds: List<String>
    var purchases: List<Purchase>?
    var trackingSource: String?
    var offerReason: String
    val billingHelper: BillingHelper
    var paymentMethod: PaymentMethod
    val layoutResId: Int

    fun showPrices(paymentMethod: PaymentMethod)
    fun setupViews(savedInstanceState: Bundle?)
    fun onProgressChanged(show: Boolean)
    fun String.tracked(): String
    fun setProductDetails(productDetails: List<SkuDetails>)
    fun skuDetails(product: String): SkuDetails?
    fun retryPurchase()
    fun onPurchaseFailed(error: String?)
    fun onBillingIdle()
    fun onBillingDisconnected()

    /** The Play products of the offer, as tracked for this screen's source. */
    val skus: List<String> get() = productIds.map { it.tracked() }

    fun credits(): ToolbarActivity? = this as? ToolbarActivity

    fun isLeaving(): Boolean = credits()?.isFinishing ?: true

    val isBillingAvailable: Boolean get() = billingHelper.isReady

    /** Shows the offer's layout in the screen's content area, then lets the screen set up its views. */
    fun onCreate(savedInstanceState: Bundle?) {
        val activity = credits() ?: return
        if (layoutResId != 0) {
            val container = activity.container
            if (container != null) {
                container.removeAllViews()
                activity.layoutInflater.inflate(layoutResId, container, true)
            } else activity.setContentView(layoutResId)
        }
        setupViews(savedInstanceState)
    }

    fun onSaveInstanceState(outState: Bundle) {
        outState.putString("creditsPaymentMethod", paymentMethod.name)
    }

    fun onEventMainThread(event: Event) {}

    fun onBackNavigationBlocked(): Boolean = false

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        showPrices(PaymentMethod.values()[position])
    }

    fun changePaymentMethod(method: PaymentMethod, apply: () -> Unit) {
        Analytics.track("Payment method", mapOf("method" to method.processorName(), "reason" to offerReason))
        apply()
    }

    /** Connects to Play, loads the packs' details, then runs [onReady]. */
    fun connectBilling(onReady: (() -> Unit)?) {
        val activity = credits() ?: return
        billingHelper.connect(activity, ::onCreditsPurchasesUpdated) { setup ->
            if (setup.responseCode != BillingClient.BillingResponseCode.OK) return@connect onBillingDisconnected()
            billingHelper.querySkuDetails(BillingClient.SkuType.INAPP, skus + productIds) { _, details ->
                setProductDetails(details)
                onBillingIdle()
                onReady?.invoke()
            }
        }
    }

    fun disconnectBilling() {
        billingHelper.release()
        onBillingDisconnected()
    }

    /** The pack's price in its currency: Play's price (card payments are charged the same). */
    fun String.getPriceAmount(details: SkuDetails?, method: PaymentMethod): Double =
        (details?.priceAmountMicros ?: 0L) / 1_000_000.0

    fun String.getPrice(details: SkuDetails?, method: PaymentMethod): String =
        details?.price?.takeIf { it.isNotEmpty() } ?: NumberFormat.getCurrencyInstance().apply {
            details?.priceCurrencyCode?.takeIf { it.isNotEmpty() }?.let { currency = Currency.getInstance(it) }
        }.format(getPriceAmount(details, method))

    /** Buys the pack [sku] with the chosen payment method. */
    fun buy(sku: String) {
        val activity = credits() ?: return
        Analytics.track("Buy credits", mapOf("product" to sku, "processor" to paymentMethod.processorName(), "reason" to offerReason))
        if (paymentMethod != PaymentMethod.GOOGLE) {
            Logger.info("Credit pack $sku: card checkout runs on the payment screen")
            return
        }
        val details = skuDetails(sku) ?: return onPurchaseFailed("No product details for $sku")
        onProgressChanged(true)
        val result = billingHelper.launchPurchase(activity, details)
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            onProgressChanged(false)
            onPurchaseFailed(result.debugMessage)
        }
    }

    /** Owned packs not yet credited go to the server. */
    fun verifyExistingPurchase() {
        billingHelper.queryPurchases(BillingClient.SkuType.INAPP) { result, owned ->
            if (result.responseCode != BillingClient.BillingResponseCode.OK) return@queryPurchases
            val ours = owned.filter { p -> p.skus.any { it in skus || it in productIds } }
            purchases = ours
            ours.forEach { sendCreditsForValidation(it) }
        }
    }

    /** Play's answer to the purchase flow: only a purchase Play reports goes on to the server. */
    fun onCreditsPurchasesUpdated(result: BillingResult, bought: List<Purchase>?) {
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> bought.orEmpty().forEach { sendCreditsForValidation(it) }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                onProgressChanged(false)
                Analytics.track("Purchase cancelled", mapOf("product" to "credits", "reason" to offerReason))
            }
            else -> {
                onProgressChanged(false)
                onPurchaseFailed(result.debugMessage)
            }
        }
    }

    /** The server credits the pack; its user state (credits) is kept and the purchase consumed. */
    fun sendCreditsForValidation(purchase: Purchase) {
        val activity = credits() ?: return
        if (!billingHelper.claimPurchase(purchase)) return
        FirestarterK<JSONObject>(activity, "payment/validate", validationForm(purchase, "inapp"), callback = { response ->
            onProgressChanged(false)
            billingHelper.releasePurchase(purchase)
            val user = response.result
            if (response.success && user != null) {
                storeUserState(user)
                billingHelper.consume(purchase) { Logger.info("Credit pack consumed: ${it.responseCode}") }
                activity.finish()
            } else onPurchaseFailed(response.message)
        })
    }
}
