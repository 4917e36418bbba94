/*
 * Retry button handler: it ignores the dialog and reruns onPaid with the same captured response
 * and parameters as OnPaidFallbackHandler.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface
import org.json.JSONObject

internal class RetryClickListener(
    private val payment: LicensePayment,
    private val joResponse: JSONObject,
    private val joParams: JSONObject
) : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
        payment.onPaid(joResponse, joParams)
    }
}
