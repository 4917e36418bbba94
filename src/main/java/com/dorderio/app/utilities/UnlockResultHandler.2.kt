package com.dorderio.app.utilities

import com.android.billingclient.api.Purchase

internal class UnlockResultHandler(private val iab: SubscriptionIab, private val purchase: Purchase) : (Boolean) -> Unit {

    override fun invoke(unlocked: Boolean) {
        // Release and clear run for both outcomes, before re-checking purchases or finishing.
        iab.billingHelper().releasePurchase(purchase)
        iab.clearPendingPurchase()

        if (unlocked) {
            iab.checkPurchases()
        } else {
            iab.activity()?.finish()
        }
    }
}
