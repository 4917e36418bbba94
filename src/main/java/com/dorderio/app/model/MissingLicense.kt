package com.dorderio.app.model

import com.google.gson.annotations.SerializedName
import org.json.JSONObject

/** A licensed item a design uses that the user has no license for (sent to support as is) */
class MissingLicense(
    @SerializedName("id") val id: String = "",
    @SerializedName("provider") val provider: String? = null,
    @SerializedName("purchase_data") val purchaseJson: String? = null
) {
    val joPurchase: JSONObject?
        get() = purchaseJson?.let { JSONObject(it) }
}
