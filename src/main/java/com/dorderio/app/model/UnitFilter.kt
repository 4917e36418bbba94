package com.dorderio.app.model

import com.google.gson.annotations.SerializedName

/**
 * A measurement unit for sizes: its [name] ("px", "mm", "in" ...), the label shown and the
 * smallest and largest width and height a custom size may have in it (inclusive).
 */
class UnitFilter(
    @SerializedName("name") val name: String,
    @SerializedName("title") val title: String = name,
    @SerializedName("min_width") val minWidth: Double = 1.0,
    @SerializedName("max_width") val maxWidth: Double = Double.MAX_VALUE,
    @SerializedName("min_height") val minHeight: Double = 1.0,
    @SerializedName("max_height") val maxHeight: Double = Double.MAX_VALUE
) {
    override fun toString(): String = title

    override fun equals(other: Any?): Boolean = other is UnitFilter && other.name == name

    override fun hashCode(): Int = name.hashCode()
}
