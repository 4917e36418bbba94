package selection

import com.dorderio.app.model.FontFamily

/** A font picked in a font picker: the family and the chosen [variant] (style name) */
class FontSelection(val family: FontFamily, val variant: String)

/** Styles picked of one family ([name]) */
class FontVariantSelection(val name: String, val variantNames: List<String>, val fonts: Map<String, String> = emptyMap())
