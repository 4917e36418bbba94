/*
 * Reruns LicensePayment.onPaid with the captured response and parameters; UnlockResultHandler
 * passes it to handleRequestError as the fallback.
 */
package com.dorderio.app.utilities

import org.json.JSONObject

internal class OnPaidFallbackHandler(
    private val payment: LicensePayment,
    private val joResponse: JSONObject,
    private val joParams: JSONObject
) : () -> Unit {
    override fun invoke() {
        payment.onPaid(joResponse, joParams)
    }
}
