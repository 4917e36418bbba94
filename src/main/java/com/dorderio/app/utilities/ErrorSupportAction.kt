/*
 * Sends a fatal purchase feedback report whose payload ErrorDetailsAdder fills; nothing is sent
 * when the payment has no activity.
 */
package com.dorderio.app.utilities

import org.json.JSONObject

internal class ErrorSupportAction(
    private val payment: LicensePayment,
    private val joParams: JSONObject,
    private val joResponse: JSONObject,
    private val e: Exception
) : () -> Unit {
    override fun invoke() {
        payment.activity()?.sendFeedback(Support.PURCHASE, isFatal = true, addInfo = ErrorDetailsAdder(joParams, joResponse, e))
    }
}
