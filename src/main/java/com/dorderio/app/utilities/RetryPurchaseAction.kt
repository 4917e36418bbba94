/*
 * Second step of retrying: within withProducts, runs an UnlockProductAction for the product.
 */
package com.dorderio.app.utilities

class RetryPurchaseAction(private val iab: SubscriptionIab, private val product: String) : () -> Unit {
    override fun invoke() {
        iab.withProducts(action = UnlockProductAction(iab, product))
    }
}
