package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.core.base.prefs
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
}

/** Removes what a sign-in stored. */
fun Context.clearUserData() {
    prefs().edit().remove("user_token").remove("user_hash").remove("user_email").remove("username").commit()
}
