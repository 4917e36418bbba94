package fonts

import com.dorderio.app.fragments.library.BrandKitContext
import com.google.gson.annotations.SerializedName

/**
 * A family of the Google Fonts catalog ([family]) with the file of each style ([files]). A
 * single style of it is a GoogleFont whose [name] is that style. Whether the family is in a brand
 * kit is noted per kit.
 */
class GoogleFont(
    @SerializedName("family") val family: String,
    @SerializedName("files") val files: Map<String, String> = emptyMap(),
    @SerializedName("name") val name: String = family
) {
    val id: String get() = "$family:$name"

    /** The style names ("regular", "700italic" ...) */
    val variantNames: List<String> get() = files.keys.toList()

    /** The languages (Google's subsets) the family supports */
    val categories: List<String> get() = com.dorderio.app.utilities.Fonts.languagesOf(family)

    @Transient
    private val brandKitStatus = mutableMapOf<BrandKitContext, Boolean>()

    /** The family's style [style] (its file only); null style names fall back to the first */
    fun getVariant(style: String, fallback: Boolean): GoogleFont {
        val file = files[style] ?: if (fallback) files.values.firstOrNull() else null
        return GoogleFont(family, if (file != null) mapOf(style to file) else emptyMap(), style)
    }

    /** Whether the family is in the kit of [context]; null when not worked out yet */
    fun getBrandKitStatus(context: BrandKitContext): Boolean? = brandKitStatus[context]

    fun setBrandKitStatus(context: BrandKitContext, inBrandKit: Boolean) {
        brandKitStatus[context] = inBrandKit
    }

    override fun equals(other: Any?): Boolean = other is GoogleFont && other.family == family && other.name == name

    override fun hashCode(): Int = family.hashCode() * 31 + name.hashCode()
}
