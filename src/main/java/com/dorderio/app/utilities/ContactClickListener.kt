/*
 * Dialog click handler that logs the failed subscription purchase and opens a fatal purchase
 * feedback report, where RolesResultCallback adds the unlock result's status and roles data.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface
import com.dorderio.app.network.ApiResponse
import com.dorderio.core.util.Logger

internal class ContactClickListener(
    private val payment: LicensePayment,
    private val unlockResult: ApiResponse<Any>
) : (DialogInterface) -> Unit {
    override fun invoke(di: DialogInterface) {
        Logger.log("Stripe subscription purchase failed, sending feedback")
        // If the payment has no activity, the ?. call skips the report, though the log line above
        // is still written.
        payment.activity()?.sendFeedback(
            Support.PURCHASE,
            isFatal = true,
            addInfo = RolesResultCallback(unlockResult)
        )
    }
}
