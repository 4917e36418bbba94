/*
 * Handles a tap on a payment button: it selects the supplied product, records an analytics event
 * naming the processor and product, then prepares the purchase with a DismissAndStartPayment as
 * buyNow.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.PaymentMethod

internal class TapPaymentButton(private val iab: SubscriptionIab, private val getProduct: () -> String, private val paymentMethod: PaymentMethod) : () -> Unit {
    override fun invoke() {
        // getProduct is evaluated only here, and later steps read iab.selectedProduct() instead.
        iab.selectProduct(getProduct())

        Analytics.track(
            "eventTappedPaymentButton", mapOf(
                "processor" to paymentMethod.processorName(),
                "product" to iab.selectedProduct()
            )
        )

        // DismissAndStartPayment reads iab.selectedProduct() again when invoked.
        iab.prepareForPurchase(buyNow = DismissAndStartPayment(paymentMethod, iab))
    }
}
