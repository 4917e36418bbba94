/*
 * Takes a follow-up API result after a Stripe setup, hides progress, then passes the setup intent,
 * the earlier response, this result and the retry action to the iab.
 */
package com.dorderio.app.utilities

import com.dorderio.app.network.ApiResponse
import com.stripe.android.model.SetupIntent

internal class SetupResultHandler(
    private val iab: SubscriptionIab,
    private val setupIntent: SetupIntent,
    private val response: ApiResponse<*>,
    private val retry: () -> Unit
) : (ApiResponse<*>) -> Unit {
    override fun invoke(result: ApiResponse<*>) =
        handleResult(result)

    private fun handleResult(result: ApiResponse<*>) {
        iab.hideProgress()
        iab.continueAfterSetup(setupIntent, response, result, retry)
    }
}
