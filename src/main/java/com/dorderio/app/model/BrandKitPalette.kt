/*
 * Models a named palette of brand-kit colours that can be read from server JSON, written back as
 * JSON, or cloned. Each colour read from JSON takes the palette's id, and palettes compare and
 * hash by id alone.
 */
package com.dorderio.app.model

import com.google.gson.annotations.SerializedName
import org.json.JSONArray
import org.json.JSONObject
import brandkit.BrandKitColor

/** A named list of brand-kit colours */
class BrandKitPalette(
    @SerializedName("id") var id: Long = 0L,
    @SerializedName("name") var name: String? = null,
    @SerializedName("colors") var colors: MutableList<BrandKitColor> = mutableListOf()
) {
    val paletteId: Long get() = id

    /**
     * A missing or JSON-null name stays null rather than becoming the empty string that optString
     * returns.
     */
    constructor(json: JSONObject) : this(json.optLong("id"), json.optString("name").takeIf { json.has("name") && !json.isNull("name") }) {
        val array = json.optJSONArray("colors")
        if (array != null)
            for (i in 0 until array.length())
                array.optJSONObject(i)?.let { colors.add(BrandKitColor(it).apply { paletteId = this@BrandKitPalette.id }) }
    }

    /** {id, name, colors: [{id, name, hex, palette_id}]} */
    fun toJson(): JSONObject = JSONObject().put("id", id).put("name", name).put("colors", JSONArray().apply { colors.forEach { put(it.toJson()) } })

    fun clone(): BrandKitPalette = BrandKitPalette(id, name, colors.map { it.clone() }.toMutableList())

    /**
     * Two palettes with the same id are equal even when their names or colours differ.
     */
    override fun equals(other: Any?): Boolean = other is BrandKitPalette && other.id == id

    override fun hashCode(): Int = id.hashCode()
}
