package com.dorderio.app.utilities

import org.json.JSONObject

// The card checkout's failure record.

/** A payment failure recorded with its [source] (e.g. "stripe"), the server's [message] and the order. */
fun logPaymentEvent(source: String, message: String, joParams: JSONObject) =
    Analytics.track("Payment failed", mapOf("source" to source, "message" to message, "order" to joParams.toString()))
