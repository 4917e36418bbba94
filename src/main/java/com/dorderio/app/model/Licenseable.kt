package com.dorderio.app.model

import com.google.gson.annotations.SerializedName
import org.json.JSONObject

/**
 * Stock media (photo, vector, video) from a marketplace, with what its license costs. Paid items
 * need a license (credits, a one-off price code or a subscription) before they are used; the
 * purchase JSON is what the license endpoints take.
 */
open class Licenseable {
    /** One rendition of the item */
    data class Version(val key: String, val url: String, val width: Float, val height: Float)

    @SerializedName("id")
    open var id: String = ""

    @SerializedName("provider")
    var provider: String? = null

    @SerializedName("model")
    var model: String? = null

    @SerializedName("collection")
    var collection: String? = null

    @SerializedName("description")
    var description: String? = null

    @SerializedName("type")
    var contentType: String? = null

    @SerializedName("price_code")
    var priceCode: String? = null

    @SerializedName("paid")
    var paid: Boolean = false

    @SerializedName("included_in_subscription")
    var includedInSubscription: Boolean = false

    @SerializedName("business_upsell")
    var businessUpsell: Boolean = false

    @SerializedName("required_credits")
    var requiredCredits: Int = 0

    @SerializedName("url")
    var url: String? = null

    @SerializedName("thumb_url")
    var thumbUrl: String? = null

    @SerializedName("thumb_size")
    var thumbSize: Size? = null

    @SerializedName("versions")
    var versions: MutableList<Version>? = null

    /** The id the item's license is bought and listed under */
    open val licenseId: String get() = id

    /** The brand-kit asset the item already is, when it needs no license */
    @Transient
    var asset: Asset? = null

    /** The item's marketplace JSON, sent back when it is licensed */
    @SerializedName("purchase_data")
    var purchaseJson: String? = null

    var joPurchase: JSONObject?
        get() = purchaseJson?.let { JSONObject(it) }
        set(value) {
            purchaseJson = value?.toString()
        }

    /** Keeps [purchaseJson] in step with the JSON the item was read from */
    var purchaseData: JSONObject?
        get() = joPurchase
        set(value) {
            joPurchase = value
        }

    /** The smallest version at least [size] wide and high, else the largest one */
    fun getBestThumbVersion(size: Int): Version? {
        val sorted = versions?.sortedBy { it.width * it.height } ?: return null
        return sorted.firstOrNull { it.width >= size && it.height >= size } ?: sorted.lastOrNull()
    }

    fun copyLicenseDataFrom(other: Licenseable) {
        id = other.id
        provider = other.provider
        model = other.model
        collection = other.collection
        description = other.description
        contentType = other.contentType
        priceCode = other.priceCode
        paid = other.paid
        includedInSubscription = other.includedInSubscription
        businessUpsell = other.businessUpsell
        requiredCredits = other.requiredCredits
        url = other.url
        thumbUrl = other.thumbUrl
        thumbSize = other.thumbSize
        versions = other.versions?.toMutableList()
        asset = other.asset
        purchaseJson = other.purchaseJson
    }
}
