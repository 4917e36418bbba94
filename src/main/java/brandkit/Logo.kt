package brandkit

import com.dorderio.app.model.Asset
import com.dorderio.app.model.Media
import android.widget.ImageView
import com.squareup.picasso.Picasso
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

    /** Shows the logo's thumbnail in [image], after [modification] has set the view up */
    fun loadInto(image: ImageView, modification: ImageView.() -> Unit = {}) {
        image.modification()
        val source = thumbnailUrl()
        if (source.isNotEmpty()) Picasso.get().load(source).into(image) else image.setImageDrawable(null)
    }

    fun clone(): Logo = copyTo(Logo())
}
