/*
 * Retries server validation of a Stripe SetupIntent for one product inside a coroutine.
 */
package com.dorderio.app.utilities

import com.stripe.android.model.SetupIntent
import kotlinx.coroutines.launch
import androidx.lifecycle.lifecycleScope

internal class RetryValidationAction(
    private val iab: SubscriptionIab,
    private val setupIntent: SetupIntent,
    private val product: String
) : () -> Unit {
    override fun invoke() {
        // With no toolbarActivity, nothing is launched and the retry does nothing.
        iab.toolbarActivity?.lifecycleScope?.launch {
            iab.validateOnServer(setupIntent, product)
        }
    }
}
