// Stand-in for com.stripe.android.Stripe (Stripe Android): the Stripe API client. Nothing is ever paid or
// tokenised here: every call answers onError on the main thread.
package com.stripe.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.stripe.android.model.CardParams
import com.stripe.android.model.SetupIntent
import com.stripe.android.model.Token

class Stripe(context: Context, publishableKey: String) {
    private fun <T : Any> fail(callback: ApiResultCallback<T>, what: String) {
        Handler(Looper.getMainLooper()).post {
            callback.onError(IllegalStateException("Stripe is not available: cannot $what"))
        }
    }

    fun retrieveSetupIntent(clientSecret: String, stripeAccountId: String? = null, callback: ApiResultCallback<SetupIntent>) =
        fail(callback, "retrieve setup intent")

    fun createCardToken(cardParams: CardParams, idempotencyKey: String? = null, stripeAccountId: String? = null, callback: ApiResultCallback<Token>) =
        fail(callback, "create a card token")
}
