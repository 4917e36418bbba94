/*
 * Final retry step: purchases the product, passing true to purchase.
 */
package com.dorderio.app.utilities

class UnlockProductAction(private val iab: SubscriptionIab, private val product: String) : () -> Unit {
    override fun invoke() {
        iab.purchase(product, true)
    }
}
