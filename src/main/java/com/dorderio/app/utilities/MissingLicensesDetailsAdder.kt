/*
 * Fills a feedback payload for a marketplace error with missing licenses: like ErrorDetailsAdder,
 * but with its own reason tag and a data array of the missing purchases.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.MissingLicense
import com.dorderio.core.util.Logger
import org.json.JSONArray
import org.json.JSONObject

internal class MissingLicensesDetailsAdder(
    private val joParams: JSONObject,
    private val joResponse: JSONObject,
    private val e: Exception,
    private val missingLicenses: List<MissingLicense>
) : (JSONObject) -> Unit {
    override fun invoke(joData: JSONObject) {
        joData.put("reason", "marketplace_api_error_missing_license")
        // One entry per MissingLicense in list order, each its joPurchase; an empty list gives an
        // empty array, not an absent key.
        joData.put("data", JSONArray().apply {
            missingLicenses.forEach {
                put(it.joPurchase)
            }
        })
        joData.put("request_params", joParams)
        joData.put("response", joResponse)
        joData.put("error", Logger.stackTrace(e).sanitized())
    }
}
