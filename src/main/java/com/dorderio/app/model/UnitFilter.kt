package com.dorderio.app.model

import com.google.gson.annotations.SerializedName

/** A measurement unit for sizes: its [name] ("px", "mm", "in" ...) and the label shown */
class UnitFilter(
    @SerializedName("name") val name: String,
    @SerializedName("title") val title: String = name
) {
    override fun toString(): String = title

    override fun equals(other: Any?): Boolean = other is UnitFilter && other.name == name

    override fun hashCode(): Int = name.hashCode()
}
