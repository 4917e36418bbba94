/*
 * Starts a purchase of iab's currently selected product with the captured payment method.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.PaymentMethod
import com.dorderio.core.util.Logger

internal class DismissAndStartPayment(private val paymentMethod: PaymentMethod, private val iab: SubscriptionIab) : () -> Unit {
    override fun invoke() {
        // Every method except GOOGLE dismisses progress first, so a CARD purchase begins only
        // after dismissal.
        if (paymentMethod != PaymentMethod.GOOGLE) {
            Logger.debug("${iab.logTag()} dismissProgress")
            iab.dismissProgress(false)
        }

        // Any other method reaches the empty branch: progress is dismissed, but nothing is bought.
        when (paymentMethod) {
            PaymentMethod.GOOGLE -> {
                iab.purchaseWithGoogle(iab.selectedProduct())
            }
            PaymentMethod.CARD -> {
                iab.purchaseWithCard(iab.selectedProduct())
            }
            else -> {
            }
        }
    }
}
