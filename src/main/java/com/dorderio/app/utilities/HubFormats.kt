package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.LayoutFormatGroup
import com.dorderio.app.model.Project
import com.dorderio.app.model.Size
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.string
import com.dorderio.menus.R
import config.ApiEndpoint
import org.json.JSONArray
import org.json.JSONObject

// The user's own sizes (custom formats) and the format picker's order, kept per user, and what
// creating a design from a format (CustomFormatSelection) asks of the utilities.

/** The user's custom formats of [size] in [unit]. */
fun formatsForSize(size: Size, unit: String): List<LayoutFormat> =
    getCustomFormats().filter { it.width == size.width.toFloat() && it.height == size.height.toFloat() && it.unit.equals(unit, true) }

/** The "Custom" category of the format picker, holding [formats]. */
fun createCustomFormatGroup(formats: List<LayoutFormat>): LayoutFormatGroup =
    LayoutFormatGroup("CUSTOM_FORMATS", string(R.string.custom_sizes), formats)

/** The order of the format picker's categories the user last used (empty when none was saved). */
fun getCategoryOrder(): MutableList<String> =
    userPrefs.getString("userPrefsKeyCategoryOrder", null)?.let { json -> JSONArray(json).let { a -> (0 until a.length()).map { a.getString(it) } } }.orEmpty().toMutableList()

fun saveCategoryOrder(order: List<String>) {
    userPrefs.edit().putString("userPrefsKeyCategoryOrder", JSONArray(order).toString()).apply()
}

/** The ids saved under [key] (the pinned custom formats ...), first first. */
fun getIdList(key: String): MutableList<Long> =
    userPrefs.getString("userPrefsKeyIds_$key", null)?.let { json -> JSONArray(json).let { a -> (0 until a.length()).map { a.getLong(it) } } }.orEmpty().toMutableList()

fun saveIdList(ids: List<Long>, key: String) {
    userPrefs.edit().putString("userPrefsKeyIds_$key", JSONArray(ids).toString()).apply()
}

/** What the server configuration says about creating sizes. */
object usage {
    /** The units a printable custom size may be given in (the first is the default). */
    val customLayoutCreationUnits: List<String>
        get() = com.dorderio.app.Dorderio.config?.optJSONArray("custom_layout_creation_units")
            ?.let { a -> (0 until a.length()).map { a.getString(it) } }?.takeIf { it.isNotEmpty() } ?: listOf("mm", "cm", "in")
}

/** The project of a design the server returned ([flags]: which parts the answer holds). */
fun projectFromJson(json: JSONObject, flags: Int = 0): Project? = toProject(json)

/** A failed request whose cause is a session the server no longer knows: the user is signed out; true when so. */
fun handledSessionError(activity: Activity?): Boolean {
    if (activity == null || !isLoggedIn() || hasValidSession()) return false
    activity.logOut(LogOutFlow.SILENT)
    return true
}

/** Whether the internet is reachable (a well-known site answers); [done] gets the answer on the main thread. */
fun Activity.checkExternalConnection(done: (Boolean) -> Unit) = pingUrl("https://www.google.com/", this) { done(it) }

/** Whether Dorderio's service answers; [done] gets the answer on the main thread. */
fun Activity.checkInternalConnection(done: (Boolean) -> Unit) = pingUrl(ApiEndpoint.root(), this) { done(it) }

/** Tells the user that [reason] failed with [message] and offers support. */
fun ToolbarActivity.showSupportError(reason: String, message: Int) {
    hideProgress()
    offerSupport(reason, messageRes = message)
}

/** Asks a user without an account to sign up ([message] says why); [onCancel] runs when they do not. */
fun Activity.promptSignUp(message: Int, onCancel: () -> Unit) {
    com.dorderio.core.util.createAlert(this, getString(message)) {
        positiveButton(R.string.hub_sign_up) { promptSignIn(null) }
        negativeButton(android.R.string.cancel) { onCancel() }
    }.show()
}
