package brandkit

import com.dorderio.app.model.Asset
import com.dorderio.app.model.Media
import org.json.JSONObject

/** A logo of a brand kit */
class Logo(name: String = "") : Asset("LOGO") {
    init {
        if (name.isNotEmpty()) this.name = name
    }

    constructor(json: JSONObject) : this() {
        readFrom(json)
        type = "LOGO"
    }

    /** Takes the file of an uploaded or picked [media] */
    fun updateFrom(media: Media) {
        url = media.url ?: media.path
        thumbnail = media.thumbUrl ?: url
        mediaId = media.mediaId
        media.thumbSize?.let { size = it }
    }

    fun clone(): Logo = copyTo(Logo())
}
