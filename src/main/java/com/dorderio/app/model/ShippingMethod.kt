package com.dorderio.app.model

import com.google.gson.annotations.SerializedName

/** A way a print order can be shipped, with its price (in the order's currency, pennies) */
class ShippingMethod(
    @SerializedName("uid") val uid: String = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("price") val price: Double = 0.0
)
