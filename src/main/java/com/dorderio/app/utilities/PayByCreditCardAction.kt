package com.dorderio.app.utilities

/**
 * Parameter order is product then iab, unlike the neighbouring classes.
 */
class PayByCreditCardAction(private val product: String, private val iab: SubscriptionIab) : () -> Unit {
    override fun invoke() {
        // Weekly products go through card payment only when the subscription allows it
        if (!product.contains(".weekly.") || iab.canBuyWeekly())
            iab.payByCard(product)
    }
}
