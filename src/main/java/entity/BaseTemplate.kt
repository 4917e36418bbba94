package entity

import com.google.gson.annotations.SerializedName

/** What templates of every kind share: their id, the id of their format and their thumbnail */
open class BaseTemplate {
    @SerializedName("id")
    var id: Long = 0L

    @SerializedName("format")
    var formatId: Long = 0L

    @SerializedName("thumb_url")
    var thumbUrl: String? = null

    /** The thumbnail for a cell of [width] x [height]; the template's own thumbnail by default */
    open fun thumbUrl(width: Number?, height: Number?, thumbOnly: Boolean): String? = thumbUrl
}
