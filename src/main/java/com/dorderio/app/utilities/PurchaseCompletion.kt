/*
 * Captures a purchase and its completion flags so that iab.completePurchase can run later as a
 * no-argument callback, and UnlockResultListener builds one for handleUnlockResult. All arguments
 * pass through unchanged; productDetails may be null.
 */
package com.dorderio.app.utilities

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails

internal class PurchaseCompletion(
    private val iab: SubscriptionIab,
    private val purchase: Purchase,
    private val productDetails: SkuDetails?,
    private val cancelled: Boolean,
    private val justPurchased: Boolean,
    private val isSubscription: Boolean,
    private val foreignPurchases: List<Purchase?>?
) : () -> Unit {
    override fun invoke() {
        iab.completePurchase(purchase, productDetails, cancelled, justPurchased, isSubscription, foreignPurchases)
    }
}
