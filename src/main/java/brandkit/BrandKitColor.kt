package brandkit

import android.graphics.Color
import com.dorderio.app.model.Asset
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

/** A colour of a brand kit, in a palette ([paletteId] 0 is the kit's own colour list) */
class BrandKitColor(type: String = "COLOR") : Asset(type) {
    @SerializedName("color")
    var color: Int = Color.BLACK

    @SerializedName("palette_id")
    var paletteId: Long = 0L

    /** Reads {id, name, hex or color, palette_id} */
    constructor(joItem: JSONObject) : this() {
        readFrom(joItem)
        if (type.isEmpty()) type = "COLOR"
        color = joItem.optString("hex").takeIf { it.isNotEmpty() }?.let { parse(it) }
            ?: joItem.optString("color").takeIf { it.isNotEmpty() }?.let { parse(it) }
            ?: joItem.optInt("color", Color.BLACK)
        paletteId = joItem.optLong("palette_id")
    }

    /** "#RRGGBB" */
    val hex: String get() = String.format("#%06X", 0xFFFFFF and color)

    val hexCode: String get() = hex

    val colorInt: Int get() = color

    val colorValue: Int get() = color

    /** The colour's id on the server (0 before it is saved) */
    val remoteId: Long get() = id

    fun updateColor(newColor: Int) {
        color = newColor
    }

    fun clone(): BrandKitColor = copyTo(BrandKitColor(type)).also {
        it.color = color
        it.paletteId = paletteId
    }

    fun toJson(): JSONObject = JSONObject().put("id", id).put("name", name).put("hex", hex).put("palette_id", paletteId)

    private fun parse(s: String): Int? = try {
        Color.parseColor(if (s.startsWith("#")) s else "#$s")
    } catch (e: IllegalArgumentException) {
        null
    }
}
