package prefsutils

import android.content.SharedPreferences

/** The text stored under [prefix] + [url] ("" when none), e.g. the local file of a downloaded PDF. */
fun prefString(prefix: String, url: String, prefs: SharedPreferences): String = prefs.getString(prefix + url, null) ?: ""
