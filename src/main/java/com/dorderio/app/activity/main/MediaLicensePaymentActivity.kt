package com.dorderio.app.activity.main

import android.os.Bundle
import android.view.View
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.utilities.LicensePayment
import com.dorderio.core.base.recycler.RecyclerViewHolder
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

    /** The cart's rows: each item's price and its remove control. */
    override fun getData(): List<Licenseable> = cells

    override fun getItemLayoutId(viewType: Int): Int = R.layout.item_licenseable_media

    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<Licenseable> = LicensePayment.ViewHolder(this, v)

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
