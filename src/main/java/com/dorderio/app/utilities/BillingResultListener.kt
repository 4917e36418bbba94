/*
 * Adapts a billing-result callback into a call to iab.onBillingClientReady, ignoring the result
 * passed in.
 */
package com.dorderio.app.utilities

import com.android.billingclient.api.BillingResult as q_2

internal class BillingResultListener(private val iab: SubscriptionIab) : (q_2) -> Unit {
    override fun invoke(billingResult: q_2) {
        iab.onBillingClientReady()
    }
}
