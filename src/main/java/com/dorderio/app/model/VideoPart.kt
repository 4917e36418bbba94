package com.dorderio.app.model

import com.google.gson.annotations.SerializedName

/**
 * A segment of a video project: a video clip, a still image (shown for [duration] ms), a blank
 * page or the audio track. [path] is the local file, [source] where it came from.
 */
class VideoPart(@SerializedName("type") var type: Type = Type.VIDEO) {
    enum class Type { VIDEO, IMAGE, BLANK, AUDIO, ADD }

    @SerializedName("path")
    var path: String? = null

    @SerializedName("source")
    var source: String? = null

    @SerializedName("width")
    var width: Int = 0

    @SerializedName("height")
    var height: Int = 0

    /** Length in ms */
    @SerializedName("duration")
    var duration: Long = 0L

    /** The thumbnail image (URL or name) and its local file */
    @SerializedName("thumbnail")
    var thumbnail: String? = null

    @SerializedName("thumbnail_path")
    var thumbnailPath: String? = null
}
