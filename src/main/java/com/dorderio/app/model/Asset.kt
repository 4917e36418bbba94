package com.dorderio.app.model

import com.google.gson.annotations.SerializedName
import org.json.JSONObject

/**
 * An element of a brand kit (colour, logo, image, font, text, folder ...), as the brand endpoints
 * return it. [type] is the asset type, or one of the list's own rows ("SECTION", "ADD",
 * "ADD_EXTRA").
 */
open class Asset(@SerializedName("type") open var type: String = "") {
    @SerializedName("id")
    var id: Long = 0L

    @SerializedName("name")
    var name: String? = null

    @SerializedName("url")
    var url: String? = null

    @SerializedName("thumbnail_url")
    var thumbnail: String? = null

    @SerializedName("folder_id")
    var folderId: Long = 0L

    /** Position in its brand-kit list and the folder it is filed under (-1 = root) */
    @SerializedName("order") var order: Int = 0
    @Transient var orderUnknown: Boolean = false
    @SerializedName("parent_id") var parentId: Long = 0L

    @SerializedName("media_id")
    var mediaId: String? = null

    @SerializedName("media_type")
    var mediaType: Int = 0

    @SerializedName("size")
    var size: Size? = null

    /** Added in this session, not yet seen in a list refreshed from the server */
    @Transient
    var isNew: Boolean = false

    /** The asset's file on the server */
    class File(@SerializedName("url") val url: String? = null)

    @SerializedName("file")
    var file: File? = null

    /** Reads the fields the brand endpoints send */
    open fun readFrom(json: JSONObject): Asset {
        id = json.optLong("id")
        name = json.optString("name").takeIf { json.has("name") && !json.isNull("name") }
        json.optString("type").takeIf { it.isNotEmpty() }?.let { type = it }
        url = json.optString("url").takeIf { it.isNotEmpty() }
        thumbnail = json.optString("thumbnail_url").takeIf { it.isNotEmpty() }
        folderId = json.optLong("folder_id")
        mediaId = json.optString("media_id").takeIf { it.isNotEmpty() }
        mediaType = json.optInt("media_type")
        json.optJSONObject("file")?.let { file = File(it.optString("url").takeIf { u -> u.isNotEmpty() }) }
        if (json.has("width") && json.has("height"))
            size = Size(json.optInt("width"), json.optInt("height"))
        return this
    }

    /** The image shown in lists: the thumbnail, else the file itself, else "" */
    open fun thumbnailUrl(): String = thumbnail ?: url ?: ""

    /** Where the asset can be downloaded from; null for rows without a file */
    open fun downloadUrl(): String? = file?.url ?: url

    /** The URL that confirms the asset's use once licensed (its file) */
    open fun pingUrl(context: android.content.Context?): String? = url

    /** What is pinged when [pingUrl] fails: the thumbnail */
    open fun fallbackPingUrl(): String = thumbnail ?: ""

    protected fun <A : Asset> copyTo(other: A): A {
        other.type = type
        other.id = id
        other.name = name
        other.url = url
        other.thumbnail = thumbnail
        other.folderId = folderId
        other.mediaId = mediaId
        other.mediaType = mediaType
        other.size = size
        other.file = file
        return other
    }

    override fun equals(other: Any?): Boolean =
        this === other || other is Asset && other.javaClass == javaClass && other.id == id && other.type == type && id != 0L

    override fun hashCode(): Int = id.hashCode()
}
