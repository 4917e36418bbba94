// Stand-in for the com.stripe.android.model classes the app uses (Stripe Android): PaymentMethod, SetupIntent,
// Token and CardParams, as plain values.
package com.stripe.android.model

data class PaymentMethod(val id: String?, val type: String? = null)

data class SetupIntent(val id: String?, val clientSecret: String?, val paymentMethodId: String? = null, val status: String? = null)

data class Token(val id: String, val livemode: Boolean = false)

data class CardParams(val number: String, val expMonth: Int, val expYear: Int, val cvc: String?)
