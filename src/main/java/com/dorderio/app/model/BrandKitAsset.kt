package com.dorderio.app.model

/** A brand-kit asset that holds an uploaded media file (a video, an image ...) */
open class BrandKitAsset(type: String = "") : Asset(type) {
    fun clone(): BrandKitAsset = copyTo(BrandKitAsset(type))
}
