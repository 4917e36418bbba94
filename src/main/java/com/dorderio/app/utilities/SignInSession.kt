package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import com.dorderio.core.base.prefs
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/*
 * The session the sign-in and registration answers carry: stored in the default preferences
 * (user_token, user_hash, user_email, username), where the network layer reads it.
 */

/**
 * Stores the session of a sign-in or registration answer {token, hash, email, name}; the chosen
 * language and country are kept too. Throws when the answer has no token, so nothing partial is
 * stored.
 */
fun Context.handleSignInResponse(json: JSONObject, password: String?, isEmail: Boolean, isRegistration: Boolean, languageCode: String?, countryCode: String?) {
    val token = json.getString("token")
    val hash = json.getString("hash")
    prefs().edit().apply {
        putString("user_token", token)
        putString("user_hash", hash)
        putString("user_email", json.optString("email"))
        putString("username", json.optString("name"))
        putBoolean("prefsKeySignedOut", false)
        if (!languageCode.isNullOrEmpty()) putString("prefsKeyLanguageCode", languageCode)
        if (!countryCode.isNullOrEmpty()) putString("prefsKeyCountryCode", countryCode)
    }.commit()
    storeUserState(json)
    com.dorderio.app.model.Event(CMD_SESSION_STORED, json.optString("email")).post()
}

/** Posted (on the main thread) when a sign-in or registration stored its session. */
const val CMD_SESSION_STORED = "cmdSessionStored"

/** Removes what a sign-in stored. */
fun Context.clearUserData() {
    prefs().edit().remove("user_token").remove("user_hash").remove("user_email").remove("username").remove("user_id").remove("email_token").commit()
}

/** Whether this looks like an e-mail address (the call form of [isValidEmail]). */
fun String.isValidEmail(): Boolean = isValidEmail

/** Signed in with an account of one's own. */
fun isUserSignedIn(): Boolean = isSignedIn()

/** Tells the user the server could not be reached. */
fun android.app.Activity.showConnectionError() {
    if (isFinishing) return
    android.app.AlertDialog.Builder(this)
        .setMessage(getString(com.dorderio.menus.R.string.could_not_connect_to_s_servers, Constants.appName))
        .setPositiveButton(android.R.string.ok, null)
        .show()
}

/** Opens the keyboard for [view]. */
fun showKeyboard(view: android.view.View?) {
    view ?: return
    view.requestFocus()
    (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? android.view.inputmethod.InputMethodManager)
        ?.showSoftInput(view, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT)
}

/** Runs [block] in the screen's coroutine scope (main thread). */
fun androidx.lifecycle.LifecycleOwner.launchSuspending(block: suspend kotlinx.coroutines.CoroutineScope.() -> Unit) =
    lifecycleScope.launch(block = block)

/** Opens the keyboard for the focused field of [activity]. */
fun showKeyboard(activity: android.app.Activity) = showKeyboard(activity.currentFocus)

/** Asks a guest to sign in: opens the launcher's sign-in choices (with [message] shown, when given). */
fun Activity.promptSignIn(message: Int?) {
    message?.let { android.widget.Toast.makeText(this, it, android.widget.Toast.LENGTH_LONG).show() }
    startActivity(android.content.Intent().setClassName(this, "com.dorderio.app.LandingActivity").putExtra("argSignInRequested", true))
}

/** Asks the user to sign in first; [then] runs (with the signed-in screen) once the session is stored. */
fun Activity.requestSignIn(message: Int, then: (Activity) -> Unit) {
    com.dorderio.app.Dorderio.pendingSignIn = true
    com.dorderio.app.Dorderio.pendingActivityAction = then
    promptSignIn(message)
}
