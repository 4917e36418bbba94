package com.dorderio.app.model

import com.google.gson.annotations.SerializedName

/**
 * A placeholder of a template (a text or image the user fills in). [pendingResize] is set while
 * its image is still being resized to fit.
 */
class TemplatePlaceholder(
    @SerializedName("key") val key: String = "",
    @SerializedName("type") val type: String = "text",
    @SerializedName("value") var value: String? = null
) {
    @Transient
    var pendingResize: Boolean = false
}

/** A titled section of placeholders */
class TemplatePlaceholderGroup(
    @SerializedName("title") val title: String = "",
    @SerializedName("entries") var entries: List<TemplatePlaceholder> = emptyList()
)
