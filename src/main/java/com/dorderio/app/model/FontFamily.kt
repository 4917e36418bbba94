package com.dorderio.app.model

import com.google.gson.annotations.SerializedName

/**
 * A font family: its [styles] (variant names such as "Regular", "Bold Italic") and the file URL
 * of each ([files], by style; also [variants]). [isGoogle] families come from Google Fonts.
 */
class FontFamily(
    @SerializedName("name") val name: String,
    @SerializedName("files") val files: Map<String, String> = emptyMap(),
    @SerializedName("styles") val styles: List<String> = files.keys.toList(),
    @SerializedName("is_google") val isGoogle: Boolean = false
) {
    val variants: Map<String, String> get() = files

    override fun equals(other: Any?): Boolean = other is FontFamily && other.name == name

    override fun hashCode(): Int = name.hashCode()
}
