package models

import com.google.gson.annotations.SerializedName

/** One of the app's own ads (for another app or an offer) shown between list items */
class OurAd(
    @SerializedName("id") val id: String = "",
    @SerializedName("title") val title: String? = null,
    @SerializedName("image_url") val imageUrl: String? = null,
    @SerializedName("url") val url: String? = null
)
