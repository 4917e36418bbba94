package com.dorderio.app.utilities

import android.app.Activity
import android.content.Intent
import com.dorderio.app.model.Cache
import org.json.JSONArray
import org.json.JSONObject

/** A JSON object holding [fields]. */
fun jsonObject(vararg fields: Pair<String, Any?>): JSONObject = JSONObject().apply { for ((k, v) in fields) put(k, v) }

/** Whether the app's main screen already runs beneath this activity (so finishing returns to it). */
fun Activity.hasActiveSession(): Boolean = !isTaskRoot

/** Opens the main screen; [reason] says why (for its analytics). */
fun Activity.launchMain(reason: String) {
    startActivity(Intent().setClassName(this, "com.dorderio.app.activity.main.MainActivity").putExtra("argReason", reason))
}

/** Ends the account set-up: the main screen opens unless it already runs beneath this activity. */
fun Activity.finishSetup() {
    if (!hasActiveSession()) launchMain("account setup")
    finish()
}

/**
 * Saves the user's [properties] (key to value; the server keeps a list per key) with the account
 * (PATCH business/users/me, "properties" plus the fields of [extra]). [onResponse] runs first on
 * any answer and says whether to go on: then a stored change is kept in Cache.userProperties and
 * [onSuccess] runs, a failure shows the error.
 */
fun Activity.updateUserProperties(vararg properties: Pair<String, String>, extra: JSONObject? = null, onResponse: () -> Boolean = { true }, onSuccess: () -> Unit) {
    val grouped = properties.groupBy({ it.first }, { it.second })
    val fields = mutableListOf<Pair<String, Any?>>("properties" to JSONObject().apply { grouped.forEach { (k, v) -> put(k, JSONArray(v)) } })
    extra?.keys()?.forEach { fields += it to extra.get(it) }
    updateUser(*fields.toTypedArray()) { result ->
        if (!onResponse()) return@updateUser
        if (result == null) showError()
        else {
            val cached = Cache.userProperties ?: mutableMapOf<String, MutableList<String>>().also { Cache.userProperties = it }
            grouped.forEach { (k, v) -> cached[k] = v.toMutableList() }
            onSuccess()
        }
    }
}

/** "#RRGGBB" of this colour (alpha dropped). */
fun Int.toRgbString(): String = String.format("#%06X", 0xFFFFFF and this)

/** Tints this drawable with [color] (a mutated copy, so other users of the drawable keep theirs). */
fun android.graphics.drawable.Drawable.setTintCompat(color: Int, context: android.content.Context) {
    mutate().setTint(color)
}

/** "WebsiteLink" -> "Website[separator]Link". */
fun String.splitCamelCase(separator: String): String = replace(Regex("(?<=[a-z0-9])(?=[A-Z])"), separator)
