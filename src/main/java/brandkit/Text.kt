/*
 * Builds a brand-kit text from JSON. The shared Asset fields come through readFrom, then the
 * text's content, an optional colour and its font settings. clone copies those three onto a copy
 * of the base fields.
 */
package brandkit

import android.graphics.Color
import com.dorderio.app.model.Asset
import com.dorderio.app.model.FontFamily
import com.dorderio.app.model.TextSettings
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

/** A smart text of a brand kit: its [content] and how it is set ([settings], [color]) */
class Text(type: String = "TEXT") : Asset(type) {
    @SerializedName("content")
    var content: String? = null

    @SerializedName("settings")
    var settings: TextSettings? = null

    @Transient
    var color: Color? = null

    constructor(json: JSONObject) : this() {
        readFrom(json)
        if (type.isEmpty()) type = "TEXT"
        // The has/isNull check keeps content null when the key is missing or JSON null; optString
        // alone would give "" or the text "null".
        content = json.optString("content").takeIf { json.has("content") && !json.isNull("content") }
        json.optString("color").takeIf { it.isNotEmpty() }?.let {
            // A hex value without "#" gets one, e.g. "FF8800" becomes "#FF8800". Text that cannot
            // be parsed leaves color null.
            color = try { Color.valueOf(Color.parseColor(if (it.startsWith("#")) it else "#$it")) } catch (e: IllegalArgumentException) { null }
        }
        // Missing fields fall back to Nunito, Regular and 22.
        json.optJSONObject("settings")?.let { s ->
            settings = TextSettings(FontStyle(FontFamily(s.optString("font_family", "Nunito")), s.optString("font_style", "Regular")), s.optDouble("font_size", 22.0).toFloat())
        }
    }

    fun clone(): Text = copyTo(Text(type)).also {
        it.content = content
        it.settings = settings
        it.color = color
    }
}
