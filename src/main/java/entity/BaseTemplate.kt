package entity

import com.dorderio.app.model.Cache
import com.dorderio.app.model.LayoutFormat
import com.google.gson.annotations.SerializedName

/** What templates of every kind share: their id, the id of their format and their thumbnail */
open class BaseTemplate {
    @SerializedName("id")
    var id: Long = 0L

    @SerializedName("format")
    var formatId: Long = 0L

    @SerializedName("thumb_url")
    var thumbUrl: String? = null

    /** The template's format, as the cached catalog has it (null when not cached) */
    val format: LayoutFormat? get() = Cache.formats.firstOrNull { it.id == formatId }

    /** The thumbnail for a cell of [width] x [height]; the template's own thumbnail by default */
    open fun thumbUrl(width: Number?, height: Number?, thumbOnly: Boolean): String? = thumbUrl
}
