package com.dorderio.app.model

import com.google.gson.annotations.SerializedName
import org.json.JSONObject
import entity.BaseTemplate
import models.TemplateItem

/**
 * A designed template. The one with id 0 is the blank entry that the lists put first. Premium
 * templates cost [credits] to unlock unless the user is subscribed.
 */
open class Template() : BaseTemplate(), TemplateItem {
    @SerializedName("name")
    var name: String? = null

    @SerializedName("key")
    var key: String? = null

    @SerializedName("is_premium")
    var isPremium: Boolean = false

    /** Hidden templates are not listed */
    @SerializedName("hidden")
    var hidden: Boolean = false

    @SerializedName("credits")
    var credits: Int = 1

    @SerializedName("preview_url")
    var preview: String? = null

    @SerializedName("pages")
    var pages: List<TemplatePage> = emptyList()
        get() = field ?: emptyList()

    @Transient
    override var size: Size? = null

    /** Reads the template JSON of the template endpoints */
    constructor(json: JSONObject) : this() {
        id = json.optLong("id")
        name = json.optString("name").takeIf { json.has("name") && !json.isNull("name") }
        key = json.optString("key").takeIf { it.isNotEmpty() }
        formatId = json.optLong("format", json.optJSONObject("format")?.optLong("id") ?: 0L)
        isPremium = json.optBoolean("is_premium")
        credits = json.optInt("credits", 1)
        thumbUrl = json.optString("thumb_url").takeIf { it.isNotEmpty() }
        preview = json.optString("preview_url").takeIf { it.isNotEmpty() } ?: thumbUrl
        val array = json.optJSONArray("pages")
        if (array != null)
            pages = (0 until array.length()).mapNotNull { i ->
                array.optJSONObject(i)?.let {
                    TemplatePage(it.optLong("id"), it.optString("preview_url").takeIf { s -> s.isNotEmpty() }, it.optString("thumb_url").takeIf { s -> s.isNotEmpty() }, it.optDouble("width", 0.0), it.optDouble("height", 0.0))
                }
            }
        if (json.has("width") && json.has("height"))
            size = Size(json.optInt("width"), json.optInt("height"))
    }

    /** Credits the template costs in [format]: one per page for a set, else [credits] */
    fun creditsFor(format: LayoutFormat?): Int = if (isSet) pages.size.coerceAtLeast(1) * credits else credits

    /** The preview image, that of the first page when the template has no own preview */
    fun previewUrl(format: LayoutFormat?, project: Project?): String? =
        preview ?: pages.firstOrNull()?.previewUrl(this, format, project) ?: thumbUrl

    override val isSet: Boolean get() = pages.size > 1

    /** Large cells (over 400 px wide) get the preview, the larger image, unless [thumbOnly] */
    override fun thumbUrl(width: Number?, height: Number?, thumbOnly: Boolean): String? =
        if (!thumbOnly && width != null && width.toDouble() > 400) preview ?: thumbUrl else thumbUrl ?: preview

    override fun equals(other: Any?): Boolean = other is Template && other.javaClass == javaClass && other.id == id

    override fun hashCode(): Int = id.hashCode()
}
