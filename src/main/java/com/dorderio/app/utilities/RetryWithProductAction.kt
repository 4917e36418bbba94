/*
 * Passes the product supplier unevaluated to iab.retryPurchase, which decides when to read it.
 */
package com.dorderio.app.utilities

internal class RetryWithProductAction(private val iab: SubscriptionIab, private val getProduct: () -> String) : () -> Unit {
    override fun invoke() {
        iab.retryPurchase(getProduct)
    }
}
