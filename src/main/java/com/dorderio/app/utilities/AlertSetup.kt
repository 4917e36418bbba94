/*
 * Fills in the buttons of the failure alert built by UnlockFailureHandler; both listeners share
 * the same payment and captured request data.
 */
package com.dorderio.app.utilities

import androidx.appcompat.app.AlertDialog
import com.dorderio.app.network.ApiResponse
import com.dorderio.core.base.getFormattedString
import com.dorderio.core.util.AlertCompat
import com.dorderio.menus.R
import org.json.JSONObject

internal class AlertSetup(
    private val payment: LicensePayment,
    private val joResponse: JSONObject,
    private val joParams: JSONObject,
    private val unlockResult: ApiResponse<Any>
) : (AlertCompat<out AlertDialog>) -> Unit {
    override fun invoke(alertCompat: AlertCompat<out AlertDialog>) {
        // Retry reruns onPaid with the original response and parameters instead of building a new
        // request.
        alertCompat.positiveButton(R.string.retry, RetryClickListener(payment, joResponse, joParams))
        // The contact label is formatted from contact_s and Constants.contactName(), and its
        // listener reports the failed unlock result.
        alertCompat.neutralButton(
            getFormattedString(
                R.string.contact_s,
                Constants.contactName()
            ), ContactClickListener(payment, unlockResult)
        )
    }
}
