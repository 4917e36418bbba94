package com.dorderio.app.model

import com.google.gson.annotations.SerializedName
import org.json.JSONObject

/**
 * A font of a brand kit: one family with its uploaded styles (files). [family] is the family
 * name, [variants] its styles.
 */
class BrandKitFont(type: String = "FONT") : Asset(type) {
    /** One uploaded font file */
    data class Style(
        @SerializedName("name") val name: String = "",
        @SerializedName("url") val url: String = "",
        @SerializedName("format") val format: String = "ttf"
    )

    @SerializedName("styles")
    var styles: MutableList<Style> = mutableListOf()

    /** A new font named [name] ([type] "FONT", or a row of the list such as "ADD") */
    constructor(name: String, type: String) : this(type.ifEmpty { "FONT" }) {
        if (name.isNotEmpty()) this.name = name
    }

    constructor(json: JSONObject) : this() {
        readFrom(json)
        if (type.isEmpty()) type = "FONT"
        val array = json.optJSONArray("styles") ?: json.optJSONArray("files")
        if (array != null)
            for (i in 0 until array.length()) {
                val o = array.optJSONObject(i) ?: continue
                styles.add(Style(o.optString("name"), o.optString("url"), o.optString("format", "ttf")))
            }
    }

    val family: String get() = name ?: ""

    /** A font uploaded for logos only, or an icon font: neither is offered for texts */
    @SerializedName("is_logo_font")
    var isLogoFont: Boolean = false

    @SerializedName("is_icon_font")
    var isIconFont: Boolean = false

    val variants: List<Style> get() = styles

    /** The file of the first style */
    val fileUrl: String? get() = styles.firstOrNull()?.url ?: url

    fun clone(): BrandKitFont = copyTo(BrandKitFont(type)).also { it.styles = styles.toMutableList() }
}
