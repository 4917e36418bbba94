package com.dorderio.app.network

import org.json.JSONArray
import org.json.JSONObject

/** A short description of a response body for logs: its kind and, for text, its start. */
fun responseDescription(data: Any?): String = when (data) {
    null -> "no body"
    is JSONObject -> "JSON object ${data.keys().asSequence().toList()}"
    is JSONArray -> "JSON array of ${data.length()}"
    else -> "text \"${data.toString().take(200)}\""
}
