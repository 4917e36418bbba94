package com.dorderio.app.model

/** How a purchase is paid. Spinners list the values in this order and save the ordinal. */
enum class PaymentMethod {
    GOOGLE,
    CARD,
    GOOGLE_PAY;

    val titleRes: Int get() = paymentMethodTitle(this)
    /** The name the server knows the method by. */
    val key: String get() = name.lowercase()
}
