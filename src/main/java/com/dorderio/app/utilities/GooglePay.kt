package com.dorderio.app.utilities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.dorderio.core.util.Logger
import org.json.JSONObject

/**
 * Google Pay for a payment screen. Whether the user can pay with it is asked of the device's
 * Google Pay; on a device without it (as here) it is never offered and the card stays the method.
 */
interface GooglePay {
    /** Receives the app's events (EventBus) while its screen is started. */
    fun onEventMainThread(event: com.dorderio.app.model.Event) {}


    /** The device's Google Pay for [activity]: it answers whether paying with it is possible. */
    class GooglePayClient(val activity: Activity) {
        /** Google Pay is not installed on this host: it is never ready. */
        fun isReadyToPay(onResult: (Boolean) -> Unit) = onResult(false)
    }

    /** What the current payment session keeps across screens: its Stripe key and Google Pay's answer. */
    object Session {
        var stripeKey: String? = null
        var data: JSONObject? = null
    }

    var googlePayClient: GooglePay.GooglePayClient

    /** Google Pay is allowed for the screen (null until the config is known). */
    val googlePayEnabled: Boolean? get() = true

    /** Google Pay became available to the screen. */
    fun onGooglePayReady() {}

    fun initGooglePay(savedInstanceState: Bundle?, activity: Activity) {
        googlePayClient = GooglePayClient(activity)
        if (googlePayEnabled != true) return
        googlePayClient.isReadyToPay { ready -> if (ready) onGooglePayReady() }
    }

    fun saveGooglePayState(outState: Bundle) {
        Session.data?.let { outState.putString("GOOGLE_PAY_DATA", it.toString()) }
    }

    /** Asks Google Pay to pay for order [orderUid]; without Google Pay nothing starts. */
    fun requestGooglePay(orderUid: String, countryCode: String) {
        Logger.warning("Google Pay is not available for order $orderUid ($countryCode)")
    }

    /** The answer of Google Pay's own screen (started by [requestGooglePay]). */
    fun onGooglePayResult(requestCode: Int, resultCode: Int, data: Intent?) {}
}
