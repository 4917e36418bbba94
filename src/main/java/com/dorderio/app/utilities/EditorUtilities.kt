package com.dorderio.app.utilities

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.widget.Toast
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.toast as coreToast
import org.json.JSONArray
import org.json.JSONObject

// Utilities of the design editor: JSON lists, downloads, media keys and one-time tips.

/** Maps each object of the array into [dest]. */
fun <T> JSONArray.mapJsonTo(dest: MutableCollection<T>, transform: (JSONObject) -> T): MutableCollection<T> {
    for (i in 0 until length()) optJSONObject(i)?.let { dest.add(transform(it)) }
    return dest
}

/** Adds the non-null results of [transform] for each object of the array to [dest]. */
fun <T> JSONArray.collectInto(dest: MutableCollection<T>, transform: (JSONObject) -> T?): MutableCollection<T> {
    for (i in 0 until length()) optJSONObject(i)?.let { transform(it)?.let(dest::add) }
    return dest
}

/** Whether the support (help) entry may be offered on the current screen. */
var supportVisible = true

/** Offers or withdraws the support entry while [activity] shows. */
fun setSupportVisible(activity: Activity, visible: Boolean) {
    supportVisible = visible
}

/** Shows the string [resId] as a toast. */
fun Context.toast(resId: Int): Toast? = coreToast(resId)

/**
 * Downloads [url] (a file the editor hands out) with the system download manager into Downloads,
 * named [name] or the URL's last segment. The download's id, or null when it could not start.
 */
fun Context.downloadElement(url: String, name: String?): Long? = try {
    val file = name ?: url.substringAfterLast('/')
    (getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(
        DownloadManager.Request(Uri.parse(url))
            .setTitle(file)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, file)
    )
} catch (t: Throwable) {
    com.dorderio.core.util.Logger.error(t)
    null
}

/** The key a picked media is known by while it is replaced or uploaded. */
val com.dorderio.app.model.Media.mediaKey: String get() = mediaId ?: url ?: path ?: id

/** The file's bytes as base64 (no line breaks). */
fun java.io.File.readBase64(): String = android.util.Base64.encodeToString(readBytes(), android.util.Base64.NO_WRAP)

fun android.view.View.hide() {
    visibility = android.view.View.GONE
}

/** Whether the app was put in test mode (a setting for UI tests: hints show on every design). */
val isTestMode: Boolean get() = com.dorderio.core.base.prefs().getBoolean("prefsKeyTestMode", false)

/** Runs [action] on the main thread after [delayMillis] (the screen has settled). */
fun runAfterDelay(delayMillis: Long = 300L, action: () -> Unit) = com.dorderio.core.base.runDelayed(delayMillis, action)

/** The colour of snackbar actions. */
fun snackbarActionColor(): Int = com.dorderio.core.base.colorOf(com.dorderio.menus.R.color.accent)

/**
 * Shows the tip [messageRes] titled [titleRes] once: unless the user chose "do not show again"
 * ([prefsKey]); [builder] adds the buttons.
 */
fun Activity.showTip(prefsKey: String, titleRes: Int, messageRes: Int, builder: com.dorderio.core.util.AlertBuilder.(android.content.DialogInterface?) -> Unit) {
    if (prefs.getBoolean(prefsKey, false)) return
    alertCompat(messageRes, titleRes) {
        builder(null)
        neutralPressed(com.dorderio.menus.R.string.do_not_show_again) { prefs.edit().putBoolean(prefsKey, true).apply() }
    }.show()
}
