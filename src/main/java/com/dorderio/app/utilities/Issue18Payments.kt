package com.dorderio.app.utilities

import org.json.JSONObject

// The card checkout's failure record (issue 18).

/** A payment failure recorded with its [source] (e.g. "stripe"), the server's [message] and the order. */
fun StripePayment.logPaymentEvent(source: String, message: String, joParams: JSONObject) =
    Analytics.track("Payment failed", mapOf("source" to source, "message" to message, "flow" to paymentFlow, "order" to joParams.toString()))
