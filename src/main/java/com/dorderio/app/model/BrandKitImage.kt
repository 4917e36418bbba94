package com.dorderio.app.model

import org.json.JSONObject

/** An image or photo of a brand kit */
open class BrandKitImage(type: String = "IMAGE") : Asset(type) {
    constructor(json: JSONObject) : this() {
        readFrom(json)
        if (type.isEmpty()) type = "IMAGE"
    }

    fun clone(): BrandKitImage = copyTo(BrandKitImage(type))
}
