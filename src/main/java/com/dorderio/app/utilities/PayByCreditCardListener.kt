/*
 * Dialog callback that hands a card-payment action for the product to the iab's runWhenReady.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface

class PayByCreditCardListener(private val iab: SubscriptionIab, private val product: String) {
    fun payByCreditCard(dialog: DialogInterface) {
        iab.runWhenReady(PayByCreditCardAction(product, iab))
    }
}
