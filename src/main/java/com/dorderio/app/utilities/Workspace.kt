package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import com.dorderio.core.util.toast
import com.dorderio.app.model.Cache
import com.dorderio.app.network.FirestarterK
import com.dorderio.core.activity.ToolbarActivity
import config.ApiEndpoint
import org.json.JSONArray
import org.json.JSONObject

// The workspace, its keys and permissions, as the project lists and project actions (model/Project.kt,
// UserProjects) read them.

/** The workspace the user works in: the chosen company, else the user's own. */
fun companyId(): Long = Cache.companyId.takeIf { it != 0L } ?: currentUserId()

/** The signed-in user's id (0 when signed out). */
fun userId(): Long = currentUserId()

/** The key of the user's cached lists in the current workspace. */
fun userKey(): String = "${currentUserId()}_${companyId()}"

/** After a failed request: hides the progress and tells the user. */
fun Activity.handleRequestFailure() {
    (this as? ToolbarActivity)?.hideProgress()
    toastError()
}

/** Whether a restricted user may share designs (the "share" role). */
fun hasSharePermission(): Boolean = hasRole("share")

/** Whether the workspace runs on its own (white-label) service, whose web pages live elsewhere. */
fun usesCustomService(): Boolean = currentCompany()?.json?.optBoolean("custom_service") == true

/** [url] of an image rendered at [size] ("/344/", "/877/" ...) in place of its size segment. */
fun withImageSize(url: String, size: String): String =
    Regex("/(\\d{3,4})/").find(url)?.let { url.replaceRange(it.range, size) } ?: url

/** The objects of this array that match [predicate]. */
fun JSONArray.filterObjects(predicate: (JSONObject) -> Boolean): List<JSONObject> =
    (0 until length()).mapNotNull { optJSONObject(it) }.filter(predicate)

/** Reloads the user's account (business/users/me) and stores its state; [done] gets success and the account. */
fun Context.fetchUserAccount(done: (Boolean, JSONObject?) -> Unit) {
    FirestarterK<JSONObject>(this, "business/users/me", env = ApiEndpoint.apiUrl()) { response ->
        val user = response.result
        if (response.status == 200 && user != null) storeUserState(user)
        done(response.status == 200 && user != null, user)
    }
}

/** Whether this build is the PDF editor app (its tabs are the PDF ones). */
fun isPdfFlavor(): Boolean = isZeroPdfApp

/** Whether this build is the video editor app. */
fun isVideoFlavor(): Boolean = com.dorderio.menus.BuildConfig.FLAVOR.startsWith("video")

/** Template restrictions are not checked for users whose company does not restrict them. */
fun restrictionsDisabled(): Boolean = !isRestrictedUser()

/** Whether these template permissions (templatepermissions/me) withhold [function]; no permissions restrict nothing. */
fun JSONObject?.isRestricted(function: String): Boolean = this != null && !optBoolean(function, false)

/** The workspace (company) the user works in now, as the ids intents and shortcuts carry. */
fun currentCompanyId(): Int = Cache.companyId.toInt()

/** The page about the enterprise plan, tagged with where the user came from. */
fun enterpriseUrl(source: String): String = ApiEndpoint.current.webUrl() + "enterprise?utm_source=android&utm_campaign=$source"

/** Whether this build has the notifications screen (the PDF editor app has none). */
fun notificationsEnabled(): Boolean = !isPdfFlavor()

/** Shows [messageRes] in a dialog the user dismisses. */
fun Context.showMessage(messageRes: Int) {
    com.dorderio.core.util.createAlert(this, getString(messageRes)) { positiveButton(android.R.string.ok) {} }.show()
}

/** Tells the user that the action failed with [messageRes] (a project action's own message). */
fun Activity?.showError(messageRes: Int) {
    this?.toast(messageRes)
}

/** This address without its scheme and query (its short form). */
fun String.shortenUrl(): String = substringAfter("://").substringBefore('?')

/** The id the legacy endpoints know the user by. */
fun usageId(): Long = currentUserId()
