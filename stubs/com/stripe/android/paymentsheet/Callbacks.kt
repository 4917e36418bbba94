// Stand-in for com.stripe.android.paymentsheet CreateIntentCallback, CreateIntentResult, PaymentSheetResult and
// PaymentSheetResultCallback (Stripe Android): how a sheet asks for an intent and reports its end.
package com.stripe.android.paymentsheet

import com.stripe.android.model.PaymentMethod

fun interface CreateIntentCallback {
    suspend fun onCreateIntent(paymentMethod: PaymentMethod, shouldSavePaymentMethod: Boolean): CreateIntentResult
}

sealed interface CreateIntentResult {
    class Success(val clientSecret: String) : CreateIntentResult

    class Failure(val cause: Exception, val displayMessage: String? = null) : CreateIntentResult
}

sealed class PaymentSheetResult {
    object Completed : PaymentSheetResult()

    object Canceled : PaymentSheetResult()

    class Failed(val error: Throwable) : PaymentSheetResult()
}

fun interface PaymentSheetResultCallback {
    fun onPaymentSheetResult(paymentSheetResult: PaymentSheetResult)
}
