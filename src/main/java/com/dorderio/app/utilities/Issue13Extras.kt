package com.dorderio.app.utilities

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.widget.Toast
import com.dorderio.core.util.toast as coreToast
import org.json.JSONArray
import org.json.JSONObject

// Utilities the design editor (issue 13) needs that the utilities owner has not written yet.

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
