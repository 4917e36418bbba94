package com.dorderio.app.model

import com.google.gson.annotations.SerializedName
import java.io.File
import entity.BaseTemplate
import models.TemplateItem

/**
 * A template the company restricts its users to: each of its [pages] is listed as an entry. Its
 * generated file ([file]) is kept in the app's files until the list is refreshed.
 */
class RestrictedTemplate : BaseTemplate(), TemplateItem {
    @SerializedName("key")
    var key: String? = null

    @SerializedName("is_premium")
    var isPremium: Boolean = false

    @SerializedName("pages")
    var pages: List<TemplatePage>? = null

    @SerializedName("file")
    var filePath: String? = null

    @Transient
    override var size: Size? = null

    var file: File?
        get() = filePath?.let { File(it) }
        set(value) {
            filePath = value?.path
        }

    override val isSet: Boolean get() = (pages?.size ?: 0) > 1

    override val isRestricted: Boolean get() = true

    override fun equals(other: Any?): Boolean = other is RestrictedTemplate && other.id == id

    override fun hashCode(): Int = id.hashCode()

    companion object {
        /** Where the CSS with the brand kit's fonts for generated templates is written */
        var fontsDir: File = File(System.getProperty("java.io.tmpdir") ?: ".")  // the app's cache directory on a device

        fun fontsCssFile(): File = File(fontsDir, "fonts.css")
    }
}
