package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.core.util.toast
import com.dorderio.menus.R
import config.ApiEndpoint
import org.json.JSONObject

/*
 * The signed-in user's account as the server keeps it (`business/users/me` on the API host):
 * its details, its e-mail and the e-mail validation.
 */

/** Stores what the app reads of the user's details: e-mail, name and whether the e-mail is validated. */
private fun storeUserDetails(json: JSONObject) {
    userPrefs.edit()
        .putString("user_email", json.optString("email"))
        .putString("first_name", json.optString("first_name"))
        .putBoolean("validated", json.optBoolean("validated"))
        .apply()
}

/** Fetches the user's details from the server; [callback] gets whether that worked and the details. */
fun Context?.fetchUserDetails(callback: (Boolean, JSONObject?) -> Unit) {
    FirestarterK<JSONObject>(this, "business/users/me", env = ApiEndpoint.apiUrl()) {
        val json = it.result
        if (json != null && it.status in 200..299) storeUserDetails(json)
        callback(json != null && it.status in 200..299, json)
    }
}

@JvmName("fetchUserDetailsThen")
fun Context?.fetchUserDetails(callback: (Boolean) -> Unit) = fetchUserDetails { success, _ -> callback(success) }

/** Changes the account's e-mail to [newEmail] (and any brand-kit detail in [params]). */
fun Context?.updateEmail(vararg params: Pair<String, String>, newEmail: String, onFailure: () -> Boolean, onSuccess: () -> Unit) {
    val body = JSONObject().put("email", newEmail).apply { params.forEach { (k, v) -> put(k, v) } }
    FirestarterK<JSONObject>(this, "business/users/me", body.jsonBody(), env = ApiEndpoint.apiUrl(), method = MethodType.PATCH) {
        if (it.status in 200..299) {
            userPrefs.edit().putString("user_email", newEmail).putBoolean("validated", false).apply()
            onSuccess()
        } else if (onFailure()) (this as? Activity)?.showRequestFailed()
    }
}

/** Asks the server to send the validation e-mail again; [callback] gets whether it was sent. */
fun Context?.resendValidationEmail(callback: ((Boolean) -> Unit)?) {
    FirestarterK<JSONObject>(this, "business/users/me/validation", JSONObject().jsonBody(), env = ApiEndpoint.apiUrl()) {
        val sent = it.status in 200..299
        if (callback != null) callback(sent) else if (sent) this?.toast(R.string.we_have_sent_an_email_to_your_specified_address_etc) else (this as? Activity)?.showRequestFailed()
    }
}

/** Refreshes the user's details (roles, rewards) after a change. */
fun Context?.refreshUser() = fetchUserDetails { _, _ -> }

/** Tells the open screens that the user's state changed. */
fun Context?.refreshUserState() = com.dorderio.app.model.Event("cmdUserStateChanged").post()

/** The account refresh is skipped while the app has no session of its own (a guest). */
fun skipsAccountRefresh(): Boolean = !isSignedIn()

/** PDF builds validate the e-mail before anything else. */
fun isPdfFlowDefault(): Boolean = isZeroPdfApp

/** Company members get no sign-up rewards. */
fun isIncentiveExempt(): Boolean = isTeamMember()

/** Rewards switched off by the server (configuration `incentives_enabled`). */
fun isIncentiveDisabled(): Boolean = com.dorderio.app.Dorderio.config?.optBoolean("incentives_enabled", true) == false

/** A trial the server reported (role "trial"). */
val isTrialActive: Boolean get() = hasRole("trial")

/** Tells the user the request failed. */
fun Activity.showRequestFailed() {
    if (!isFinishing) toast(R.string.error)
}

fun androidx.fragment.app.Fragment.showRequestFailed() {
    activity?.showRequestFailed()
}

/** Usage limits apply to this user (free users have monthly limits on automations). */
val isUsageEnabled: Boolean get() = isFreeUser()

/** Checks the user's usage: [handler] gets whether a limit was reached (the server's `usage` answer), and shows its notice then. */
fun Activity.checkUsage(handler: (Boolean) -> Unit) {
    FirestarterK<JSONObject>(this, "business/users/me", env = ApiEndpoint.apiUrl()) {
        val usage = it.result?.optJSONObject("usage")
        val reached = usage != null && usage.optInt("remaining", 1) <= 0
        if (reached) showInfoAlert(getString(R.string.error))
        handler(reached)
    }
}

private fun Activity.showInfoAlert(message: String) {
    if (!isFinishing) android.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).show()
}

/** Keeps the screen in its current orientation ([lock]) or lets it turn again. */
fun Activity.setOrientationLock(lock: Boolean) {
    requestedOrientation = if (lock) android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LOCKED else android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
}

