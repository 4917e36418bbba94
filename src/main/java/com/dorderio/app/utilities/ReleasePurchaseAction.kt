/*
 * Releases the captured purchase through iab.billingHelper(), then calls iab.checkPurchases,
 * always in this order.
 */
package com.dorderio.app.utilities

import com.android.billingclient.api.Purchase

internal class ReleasePurchaseAction(
    private val iab: SubscriptionIab,
    private val purchase: Purchase
) : () -> Unit {
    override fun invoke() {
        iab.billingHelper().releasePurchase(purchase)
        iab.checkPurchases()
    }
}
