package com.dorderio.app.model

import com.google.gson.annotations.SerializedName

/** A country the pickers offer: its ISO code ("US") and its name in the user's language */
class Country(
    @SerializedName("code") val code: String,
    @SerializedName("label") val label: String
) {
    fun code(): String = code

    fun name(): String = label

    val name: String get() = label

    override fun toString(): String = label

    override fun equals(other: Any?): Boolean = other is Country && other.code == code

    override fun hashCode(): Int = code.hashCode()
}
