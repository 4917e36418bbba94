package com.dorderio.app.model

import com.google.gson.annotations.SerializedName
import java.io.File

/**
 * A template the company restricts its users to: each of its [pages] is listed as an entry. Its
 * generated file ([file]) is kept in the app's files until the list is refreshed.
 */
class RestrictedTemplate : Template() {
    @SerializedName("file")
    var filePath: String? = null

    var file: File?
        get() = filePath?.let { File(it) }
        set(value) {
            filePath = value?.path
        }

    override val isRestricted: Boolean get() = true

    companion object {
        /** Where the CSS with the brand kit's fonts for generated templates is written */
        var fontsDir: File = File(System.getProperty("java.io.tmpdir") ?: ".")  // the app's cache directory on a device

        fun fontsCssFile(): File = File(fontsDir, "fonts.css")
    }
}
