package com.dorderio.app.model

import com.google.gson.annotations.SerializedName

/**
 * A picked or uploaded image, vector or video that goes into a design or the brand kit. [type]
 * says where it comes from (a local file, an online URL ...).
 */
open class Media(@SerializedName("media_type") var type: Int = typeFile) : Licenseable() {
    @SerializedName("media_id")
    var mediaId: String? = null

    /** Local file path, when the media is on the device */
    @SerializedName("path")
    var path: String? = null

    /** The id of the editor element (or "background") this media will replace */
    @SerializedName("replace_svg_id")
    var willReplaceSvgId: String? = null

    /** The file extension once the content is known ("svg" for vectors) */
    @SerializedName("extension")
    var confirmedExtension: String? = null

    /** Local media is uploaded before use; online media is used by its URL */
    val isUploadable: Boolean
        get() = type == typeFile && asset == null

    val mediaKey: String
        get() = mediaId ?: url ?: path ?: id

    companion object {
        const val typeFile = 0
        const val typeOnlineUrl = 1
    }
}
