package formats

import com.dorderio.app.model.FormatCategory
import com.dorderio.app.model.LayoutFormat
import com.google.gson.annotations.SerializedName

/**
 * An entry of the format lists: a named group of [formats] (a category) or, as [LayoutFormat],
 * one format.
 */
open class Format : FormatCategory {
    @SerializedName("name")
    var name: String = ""
        get() = field ?: ""

    /** The format's (or category's) key on the server, which pages and templates refer to */
    @SerializedName("key")
    var key: String = ""
        get() = field ?: ""

    /** Shown in the pickers (the user's format settings may switch it off) */
    @SerializedName("enabled")
    var enabled: Boolean = true

    @SerializedName("printable")
    var printable: Boolean = false

    @SerializedName("title")
    override var title: String = ""
        get() = field ?: ""

    @SerializedName("default_title")
    override var defaultTitle: String = ""
        get() = field ?: name

    @SerializedName("formats")
    var children: List<LayoutFormat>? = null

    override val formats: List<LayoutFormat>
        get() = children ?: emptyList()

    @SerializedName("keywords")
    var keywords: List<String>? = null

    @SerializedName("dimensions")
    var dimensions: String? = null
}
