package com.dorderio.app.model

import com.google.gson.annotations.SerializedName

/** An element of the design open in the editor, or one offered to be added to it */
open class EditorElement(id: String = "", @SerializedName("element_type") var type: ElementType = ElementType.image) : Licenseable() {
    /** One choice of a restricted element (RestrictedPicker lists them) */
    data class Option(
        @SerializedName("id") val id: String = "",
        @SerializedName("name") val name: String? = null,
        @SerializedName("url") val url: String? = null,
        @SerializedName("thumb_url") val thumbUrl: String? = null
    ) {
        /** What choosing the option puts in the element: its text, else its picture */
        val value: String get() = name ?: url ?: id
    }

    init {
        this.id = id
    }

    @SerializedName("text")
    var text: String? = null

    @SerializedName("size")
    var size: Size? = null

    /** A clean icon is used as it is, without its licensed version */
    @SerializedName("flip_x") var flippedHorizontally: Boolean = false
    @SerializedName("flip_y") var flippedVertically: Boolean = false

    @SerializedName("clean")
    var cleanIcon: Boolean = false

    /** A vector: as the marketplace says, else a sticker or an SVG. */
    @Transient private var vectorFlag: Boolean? = null
    var isVector: Boolean
        get() = vectorFlag ?: (type == ElementType.sticker || url?.endsWith(".svg", true) == true)
        set(value) { vectorFlag = value }

    override fun equals(other: Any?): Boolean = other is EditorElement && other.id == id && other.type == type

    override fun hashCode(): Int = id.hashCode()
}
