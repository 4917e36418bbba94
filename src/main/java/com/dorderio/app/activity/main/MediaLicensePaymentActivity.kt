package com.dorderio.app.activity.main

import com.dorderio.app.model.PaymentMethod

/**
 * Licence checkout of stock media from the image pickers (extras "item", "argLicenseables"): the
 * cart's items, their prices and the payment, for the stock images and elements the user picked.
 */
class MediaLicensePaymentActivity : LicensePaymentActivity() {
    override fun onCartChanged() {
        putLicenseablesExtra()
    }
}

/** How a payment method is named to the server. */
val PaymentMethod.key: String
    get() = when (this) {
        PaymentMethod.GOOGLE -> "google_play"
        PaymentMethod.CARD -> "card"
        PaymentMethod.GOOGLE_PAY -> "google_pay"
    }
