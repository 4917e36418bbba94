package com.dorderio.app.model

import com.google.gson.annotations.SerializedName
import entity.BaseTemplate

/** A page of a template, with its preview image */
class TemplatePage(
    @SerializedName("id") var id: Long = 0L,
    @SerializedName("preview_url") var preview: String? = null,
    @SerializedName("thumb_url") var thumb: String? = null,
    @SerializedName("width") var width: Double = 0.0,
    @SerializedName("height") var height: Double = 0.0
) {
    /**
     * The thumbnail for a cell of [width] x [height] (when known), else the preview. Large cells
     * (over 400 px wide) get the preview, which is the larger image, unless [thumbOnly].
     */
    fun thumbUrl(template: BaseTemplate, width: Number?, height: Number?, thumbOnly: Boolean): String? =
        if (!thumbOnly && width != null && width.toDouble() > 400) preview ?: thumb else thumb ?: preview ?: template.thumbUrl

    /** The preview of the page as [format] (or the template's own format) */
    fun previewUrl(template: BaseTemplate, format: LayoutFormat?, project: Project?): String? = preview ?: thumb
}
