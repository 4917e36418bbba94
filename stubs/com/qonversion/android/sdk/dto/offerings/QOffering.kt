// Stand-in for com.qonversion.android.sdk.dto.offerings.QOffering (Qonversion SDK): an offering; the code only passes it on.
package com.qonversion.android.sdk.dto.offerings

data class QOffering(val offeringID: String)
