/*
 * Defers the same iab.completePurchase call as PurchaseCompletion, but it requires non-null
 * SkuDetails, so it can only be built where product details are already known. All arguments pass
 * through unchanged.
 */
package com.dorderio.app.utilities

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails

internal class PurchaseCompletion2(
    private val iab: SubscriptionIab,
    private val purchase: Purchase,
    private val productDetails: SkuDetails,
    private val cancelled: Boolean,
    private val justPurchased: Boolean,
    private val isSubscription: Boolean,
    private val foreignPurchases: List<Purchase?>?
) : () -> Unit {
    override fun invoke() {
        iab.completePurchase(purchase, productDetails, cancelled, justPurchased, isSubscription, foreignPurchases)
    }
}
