/*
 * Decides what happens after the server answers an unlock request. On success with a current
 * company holding the required role, the price is zeroed, the license marked and refreshed, and
 * the payment finished; otherwise the progress UI is hidden and handleRequestError gets the
 * message, a retry fallback and a failure handler. The companion builds the separate handler used
 * after a Play purchase's unlock dialog.
 */
package com.dorderio.app.utilities

import android.view.View
import com.android.billingclient.api.Purchase
import com.dorderio.app.network.ApiResponse
import com.dorderio.core.util.updateVisibility
import org.json.JSONObject

class UnlockResultHandler(
    private val payment: LicensePayment,
    private val joResponse: JSONObject,
    private val joParams: JSONObject
) {
    fun onUnlockResult(unlockResult: ApiResponse<Any>, success: Boolean) {
        // currentCompany() is consulted only on success; a failed response goes straight to the
        // error branch, as does a success without a company or the role.
        val company = if (success) currentCompany() else null

        if (success && company != null && company.hasRole(payment.requiredRole())) {
            payment.setTotalPrice(0.0)
            payment.onLicensed()
            payment.refreshLicenses()
            payment.finishPayment(true)
        } else {
            payment.showProgress(false)
            // 8 is View.GONE
            payment.progressView()?.updateVisibility(View.GONE)

            handleRequestError(payment.activity(), unlockResult.message, OnPaidFallbackHandler(payment, joResponse, joParams),
                    UnlockFailureHandler(payment, joResponse, joParams, unlockResult))
        }
    }

    companion object {
        /**
         * The handler of a Play purchase's unlock dialog (from UnlockResultHandler.2): release and
         * clear run for both outcomes, before re-checking purchases or finishing.
         */
        internal operator fun invoke(iab: SubscriptionIab, purchase: Purchase): (Boolean) -> Unit = { unlocked ->
            iab.billingHelper().releasePurchase(purchase)
            iab.clearPendingPurchase()

            if (unlocked) {
                iab.checkPurchases()
            } else {
                iab.activity()?.finish()
            }
        }
    }
}
