// Stand-in for com.stripe.android.paymentsheet.addresselement.AddressDetails (Stripe Android): a shipping address.
package com.stripe.android.paymentsheet.addresselement

import com.stripe.android.paymentsheet.PaymentSheet

data class AddressDetails(
    val name: String? = null,
    val address: PaymentSheet.Address? = null,
    val phoneNumber: String? = null
)
