/*
 * Sends a fatal purchase feedback report with MissingLicensesDetailsAdder as the payload filler,
 * passing the params, response, exception and missing-license list through; nothing is sent if the
 * payment has no activity.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.MissingLicense
import org.json.JSONObject

internal class MissingLicensesSupportAction(
    private val payment: LicensePayment,
    private val joParams: JSONObject,
    private val joResponse: JSONObject,
    private val e: Exception,
    private val missingLicenses: List<MissingLicense>
) : () -> Unit {
    override fun invoke() {
        payment.activity()?.sendFeedback(Support.PURCHASE, isFatal = true, addInfo = MissingLicensesDetailsAdder(joParams, joResponse, e, missingLicenses))
    }
}
