package com.dorderio.app.utilities

import android.content.Context
import android.content.Intent
import com.dorderio.core.base.prefs as defaultPrefs

/** Counts a free user's download of a restricted (PDF) export; the server limits them. */
fun Context.handleRestrictedDownload() {
    val used = defaultPrefs().getInt("prefsKeyRestrictedDownloads", 0)
    defaultPrefs().edit().putInt("prefsKeyRestrictedDownloads", used + 1).apply()
}

/** Hands the file at [url] to [app]. */
fun Context.shareToApp(app: App, url: String) {
    startActivity(Intent(Intent.ACTION_SEND).setPackage(app.packageName).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** A service of the app started (API 31+: services run only while the app may start them). */
fun android.app.Service.onServiceCreated() = com.dorderio.core.util.Logger.debug("${javaClass.simpleName} started")

fun android.app.Service.onServiceDestroyed() = com.dorderio.core.util.Logger.debug("${javaClass.simpleName} stopped")
