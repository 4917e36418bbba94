/*
 * Fills an error alert: retry is always the positive button, and one second button is picked from
 * the billing state.
 */
package com.dorderio.app.utilities

import androidx.appcompat.app.AlertDialog
import com.dorderio.core.util.AlertCompat
import com.dorderio.core.util.setIgnoreButton
import com.dorderio.menus.R

class ErrorAlertBuilder(private val iab: SubscriptionIab, private val enableGoogleServices: Boolean, private val product: String) {
    fun buildErrorAlert(alert: AlertCompat<out AlertDialog>) {
        with (alert) {
            setPositiveButton(R.string.retry, RetryListener(iab, product)::onRetry)

            // Only the first matching case applies, so a restricted iab gets a do-nothing ignore
            // button even when Google services are enabled.
            when {
                iab.isRestricted() -> setIgnoreButton(IgnoreListener.noOp::onIgnore)
                enableGoogleServices -> setNegativeButton(R.string.fix, FixGoogleServicesListener(iab)::fixGoogleServices)
                else -> setNegativeButton(R.string.pay_by_credit_card, PayByCreditCardListener(iab, product)::payByCreditCard)
            }
        }
    }
}
