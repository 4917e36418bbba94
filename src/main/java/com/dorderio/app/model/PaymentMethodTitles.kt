package com.dorderio.app.model

import com.dorderio.menus.R

/** The label of the payment method in pickers. */
fun paymentMethodTitle(method: PaymentMethod): Int = when (method) {
    PaymentMethod.GOOGLE -> R.string.google_play
    PaymentMethod.CARD -> R.string.pay_by_credit_card
    PaymentMethod.GOOGLE_PAY -> R.string.google_pay
}
