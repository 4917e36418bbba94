/*
 * Fills a feedback payload for a marketplace error with a missing source: a reason tag, the
 * request params, the response and the exception's sanitized stack trace.
 */
package com.dorderio.app.utilities

import com.dorderio.core.util.Logger
import org.json.JSONObject

internal class ErrorDetailsAdder(
    private val joParams: JSONObject,
    private val joResponse: JSONObject,
    private val e: Exception
) : (JSONObject) -> Unit {
    override fun invoke(joData: JSONObject) {
        joData.put("reason", "marketplace_api_error_missing_source")
        joData.put("request_params", joParams)
        joData.put("response", joResponse)
        joData.put("error", Logger.stackTrace(e).sanitized())
    }
}
