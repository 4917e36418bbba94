package com.dorderio.app.network

import org.json.JSONArray
import org.json.JSONObject

/** The answer's body (JSON, text or null), under the name the registration handler reads. */
val ApiResponse<*>.content: Any? get() = result

/** A short description of an answer's body for logs: its text, cut to 200 characters. */
fun describeResponse(result: Any?): String = result?.toString()?.take(200) ?: "no content"

/** A short description of a response body for logs: its kind and, for text, its start. */
fun responseDescription(data: Any?): String = when (data) {
    null -> "no body"
    is JSONObject -> "JSON object ${data.keys().asSequence().toList()}"
    is JSONArray -> "JSON array of ${data.length()}"
    else -> "text \"${data.toString().take(200)}\""
}

/** [text] cut to its first 300 characters for a log line. */
fun shortened(text: String?): String = text.orEmpty().let { if (it.length > 300) it.take(300) + "…" else it }

/** A response body as a log line shows it. */
fun formatForLog(text: String?): String = shortened(text)

/** Notes that the image of [url] is stored at [cachePath]. */
fun cacheImage(context: android.content.Context?, url: String, cachePath: String) = com.dorderio.app.model.cacheImage(context, url, cachePath)
