/*
 * Retry callback that passes a RetryPurchaseAction for the product to the iab's withConnection.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface

class RetryListener(private val iab: SubscriptionIab, private val product: String) {
    fun onRetry(dialog: DialogInterface) {
        iab.withConnection(action = RetryPurchaseAction(iab, product))
    }
}
