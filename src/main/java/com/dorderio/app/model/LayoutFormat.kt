package com.dorderio.app.model

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import formats.Format

/**
 * A design size: [width] x [height] in [unit] ("px", "mm", "in" ...). [key] is the format's name
 * on the server, which pages and templates refer to; custom formats are the user's own sizes.
 */
open class LayoutFormat : Format() {
    @SerializedName("id")
    var id: Long = 0L

    @SerializedName("width")
    var width: Float = 0f

    @SerializedName("height")
    var height: Float = 0f

    @SerializedName("unit")
    var unit: String = "px"
        get() = field ?: "px"

    @SerializedName("type")
    var type: String? = null

    @SerializedName("category")
    var category: String? = null

    /** The template designs in the format start from (null: the format has no templates of its own) */
    @SerializedName("template")
    var template: Long? = null

    @SerializedName("campaign_id")
    var campaignId: Long? = null

    @SerializedName("custom")
    var custom: Boolean = false

    @SerializedName("unlocked")
    var isUnlocked: Boolean = false

    @SerializedName("subtitle")
    var subtitle: String? = null

    /** The format's preview image */
    @SerializedName("url")
    var url: String? = null

    /** Designs in the format are also exported as EPS */
    @SerializedName("produce_eps")
    var produceEps: Boolean = false

    /** Custom formats' own description, format (file type), page count and editability */
    @SerializedName("description") var description: String? = null
    @SerializedName("format") var format: String? = null
    @SerializedName("page_count") var pageCount: Int = 1
    @SerializedName("editable") var isEditable: Boolean = false

    /** The format has no size limits (a free-form entry of the picker) */
    @SerializedName("no_limit")
    var noLimit: Boolean = false

    @SerializedName("name_key")
    var nameKey: String = ""
        get() = field ?: ""

    @SerializedName("description_key")
    var descriptionKey: String = ""
        get() = field ?: ""

    val isCustom: Boolean get() = custom

    /** "1080 x 1080 px", "85.6 x 54 mm" */
    val sizeLabel: String get() = "${number(width)} x ${number(height)} $unit"

    private fun number(value: Float): String = if (value % 1f == 0f) value.toInt().toString() else value.toString()

    val label: String get() = title.ifEmpty { name }

    /** Its own category in the pickers: the format alone */
    override val formats: List<LayoutFormat> get() = listOf(this)

    fun clone(): LayoutFormat = Gson().fromJson(Gson().toJson(this), LayoutFormat::class.java)

    override fun equals(other: Any?): Boolean =
        this === other || other is LayoutFormat && other.id == id && other.key == key && other.width == width && other.height == height && other.unit == unit

    override fun hashCode(): Int = key.hashCode() * 31 + id.hashCode()

    override fun toString(): String = "LayoutFormat($key, $sizeLabel)"
}
