package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.dorderio.app.model.PaymentMethod
import com.dorderio.core.util.Logger
import com.dorderio.menus.R
import kotlin.math.roundToInt

/** The Play products the app sells. */
object ProductIds {
    const val proMonthly = "com.dorderio.pro.monthly.1"
    const val proAnnual = "com.dorderio.pro.yearly.1"
    const val proWeekly = "com.dorderio.pro.weekly.1"
    const val businessMonthly = "com.dorderio.business.monthly.2"
    const val businessAnnual = "com.dorderio.business.yearly.2"

    /** The Pro Plus plans the upgrade offer sells at full and at discounted price. */
    val offers = listOf("com.dorderio.pro.monthly.2", "com.dorderio.pro.yearly.2", "com.dorderio.pro.monthly.discount.1", "com.dorderio.pro.yearly.discount.2")
    val subscriptions = listOf(proMonthly, proAnnual, proWeekly, businessMonthly, businessAnnual) + offers
    val credits = listOf("credits.1.1", "credits.2.1", "credits.3.1", "credits.3.full.1", "credits.3.discount.1")
}

/** The processor name purchases are tracked with. */
fun PaymentMethod.processorName(): String = when (this) {
    PaymentMethod.GOOGLE -> "google"
    PaymentMethod.CARD -> "stripe"
    PaymentMethod.GOOGLE_PAY -> "google_pay"
}

/** Order id of a purchase; the purchase token stands in when Play gave none. */
val Purchase.orderIdOf: String get() = orderId.ifEmpty { purchaseToken }

/** What the in-app purchase screens share: price helpers and the payment method picker. */
interface Iab {
    /** A spinner of the payment methods. */
    class PaymentMethodAdapter(context: Context) :
        ArrayAdapter<PaymentMethod>(context, android.R.layout.simple_spinner_item, PaymentMethod.values()) {
        init {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
            label(super.getView(position, convertView, parent), position)

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
            label(super.getDropDownView(position, convertView, parent), position)

        private fun label(view: View, position: Int) = view.apply {
            (this as? TextView)?.text = when (getItem(position)) {
                PaymentMethod.CARD -> context.getString(R.string.pay_by_credit_card)
                PaymentMethod.GOOGLE_PAY -> "Google Pay"
                else -> "Google Play"
            }
        }
    }

    companion object {
        /** Percent saved when paying [discounted] instead of [full] (0 when there is no full price). */
        @JvmStatic
        fun discountPercent(discounted: Double, full: Double): Int =
            if (full <= 0.0) 0 else ((1.0 - discounted / full) * 100.0).roundToInt().coerceIn(0, 100)

        @JvmStatic
        fun discountPercent(discounted: Float, full: Float): Int = discountPercent(discounted.toDouble(), full.toDouble())

        @JvmStatic
        fun savingsPercent(price: Double, full: Double): Int = discountPercent(price, full)
    }
}

/**
 * The app's use of the Play billing client: one connection, product and purchase queries, the
 * purchase flow, acknowledging and consuming. Purchases being handled are marked so a purchase is
 * not processed twice at the same time; [releasePurchase] lets it be handled again.
 */
class BillingHelper {
    private var client: BillingClient? = null
    private var listener: ((BillingResult, List<Purchase>?) -> Unit)? = null
    private val inProgress = HashSet<String>()

    val isReady: Boolean get() = client?.isReady == true

    /** Connects (once) and reports the setup result; purchase updates go to [onPurchasesUpdated]. */
    fun connect(context: Context, onPurchasesUpdated: (BillingResult, List<Purchase>?) -> Unit, onReady: (BillingResult) -> Unit) {
        listener = onPurchasesUpdated
        val c = client ?: BillingClient.newBuilder(context.applicationContext)
            .setListener(PurchasesUpdatedListener { result, purchases -> listener?.invoke(result, purchases) })
            .enablePendingPurchases()
            .build().also { client = it }
        if (c.isReady) onReady(BillingResult(BillingClient.BillingResponseCode.OK, ""))
        else c.startConnection(object : com.android.billingclient.api.BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) = onReady(result)
            override fun onBillingServiceDisconnected() {
                Logger.warning("Billing service disconnected")
            }
        })
    }

    fun querySkuDetails(type: String, skus: List<String>, onResult: (BillingResult, List<SkuDetails>) -> Unit) {
        val c = client ?: return onResult(BillingResult(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, ""), emptyList())
        c.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(skus).setType(type).build()) { result, details ->
            onResult(result, details.orEmpty())
        }
    }

    fun queryPurchases(type: String, onResult: (BillingResult, List<Purchase>) -> Unit) {
        val c = client ?: return onResult(BillingResult(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, ""), emptyList())
        c.queryPurchasesAsync(type) { result, purchases -> onResult(result, purchases) }
    }

    /** Starts Play's purchase flow; its outcome arrives at the purchases-updated callback. */
    fun launchPurchase(activity: Activity, details: SkuDetails, replacing: Purchase? = null): BillingResult {
        val c = client ?: return BillingResult(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "")
        val params = BillingFlowParams.newBuilder().setSkuDetails(details)
        if (replacing != null)
            params.setSubscriptionUpdateParams(
                BillingFlowParams.SubscriptionUpdateParams.newBuilder().setOldSkuPurchaseToken(replacing.purchaseToken).build()
            )
        return c.launchBillingFlow(activity, params.build())
    }

    fun acknowledge(purchase: Purchase, onResult: (BillingResult) -> Unit) {
        val c = client ?: return
        c.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build(), onResult)
    }

    fun consume(purchase: Purchase, onResult: (BillingResult) -> Unit) {
        val c = client ?: return
        c.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()) { result, _ -> onResult(result) }
    }

    /** Marks [purchase] as being handled; false when it already is. */
    fun claimPurchase(purchase: Purchase): Boolean = synchronized(inProgress) { inProgress.add(purchase.purchaseToken) }

    fun releasePurchase(purchase: Purchase) {
        synchronized(inProgress) { inProgress.remove(purchase.purchaseToken) }
    }

    /** Checks the owned purchases of [products]; [onError] hears a failed query. */
    fun checkPurchases(context: Context, products: List<String>, onError: (BillingError) -> Unit) {
        connect(context, { _, _ -> }) { setup ->
            if (setup.responseCode != BillingClient.BillingResponseCode.OK) return@connect onError(BillingError(setup.responseCode))
            queryPurchases(BillingClient.SkuType.SUBS) { result, purchases ->
                if (result.responseCode != BillingClient.BillingResponseCode.OK) onError(BillingError(result.responseCode))
                else purchases.filter { p -> p.skus.any { it in products } }.forEach { releasePurchase(it) }
            }
        }
    }

    /** Ends the connection. */
    fun release() {
        client?.endConnection()
        client = null
        listener = null
    }

    fun destroy() = release()
    fun dispose() = release()
}

/** A failed billing request: its response code, and whether trying again may help. */
class BillingError(val code: Int) {
    val isRetryable: Boolean
        get() = code == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED ||
            code == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE ||
            code == BillingClient.BillingResponseCode.SERVICE_TIMEOUT ||
            code == BillingClient.BillingResponseCode.ERROR
}

/** The product id as tracked for a source (Play lists a product per campaign source); unchanged without one. */
fun String.withTracking(source: String?): String = if (source.isNullOrEmpty()) this else "$this.$source"
