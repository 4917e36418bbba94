package com.dorderio.app.activity.main

import android.os.Bundle
import android.view.View
import com.dorderio.app.model.PaymentMethod
import com.dorderio.menus.R

/**
 * Licence checkout of stock media from the image pickers (extras "item", "argLicenseables"): the
 * cart's items, their prices and the payment, for the stock images and elements the user picked.
 */
class MediaLicensePaymentActivity : LicensePaymentActivity() {
    /** The cart's list with its order button, which pays with the chosen method. */
    override fun getRecyclerViewLayoutId(): Int = R.layout.activity_license_payment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<View>(R.id.bOrder)?.setOnClickListener { submitPayment() }
    }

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
