package brandkit

import com.dorderio.app.model.FontFamily

/** One style ("Regular", "Bold Italic" ...) of a font family */
data class FontStyle(val family: FontFamily, val style: String)
