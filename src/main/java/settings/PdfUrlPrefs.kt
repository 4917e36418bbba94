package settings

import com.dorderio.core.base.getString
import com.dorderio.core.base.prefs

/** Where a PDF opened from a URL was saved, per user. */
object PdfUrlPrefs {
    private fun key(prefix: String, url: String, userId: Any?) = "$prefix${userId}_${url.hashCode()}"

    @JvmStatic
    fun getPdfPath(prefix: String, url: String, userId: Any?): String = prefs().getString(key(prefix, url, userId))

    @JvmStatic
    fun setPdfPath(prefix: String, url: String, userId: Any?, path: String) {
        prefs().edit().putString(key(prefix, url, userId), path).apply()
    }
}
