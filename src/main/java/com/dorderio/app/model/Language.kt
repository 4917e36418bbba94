package com.dorderio.app.model

import com.google.gson.annotations.SerializedName

/** A language the app can use: its code ("en", "pt-BR") and its name */
class Language(
    @SerializedName("code") val code: String,
    @SerializedName("label") val label: String
) {
    override fun toString(): String = label

    override fun equals(other: Any?): Boolean = other is Language && other.code == code

    override fun hashCode(): Int = code.hashCode()
}
