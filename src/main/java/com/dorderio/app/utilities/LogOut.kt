package com.dorderio.app.utilities

import android.content.Context
import android.content.Intent
import com.dorderio.core.base.prefs

/**
 * Signs the user out: the session, the server-reported roles, plan and credits, the per-user
 * preferences and what the app cached of the account (details, brand kit, designs) are dropped,
 * and the landing screen opens on its own task, told why ([flow]).
 */
fun Context.logOut(flow: LogOutFlow, clearData: Boolean = false) {
    Analytics.track("Log out", mapOf("flow" to flow.name))
    prefs().edit()
        .remove("user_token").remove("user_hash").remove("user_id")
        .remove("prefsKeyRoles").remove("prefsKeyCredit").remove("prefsKeyGuest")
        .apply()
    userPrefs.edit().clear().apply()
    if (clearData) usagePrefs.edit().clear().apply()
    resetSession(keepCredentials = false)
    com.dorderio.app.model.Cache.clear()

    startActivity(
        Intent().setClassName(this, "com.dorderio.app.LandingActivity")
            .putExtra("argLogOutFlow", flow.ordinal)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    )
}

/** Sends the user to sign in first, telling why ([messageRes]); [afterSignIn] runs once signed in. */
fun android.app.Activity.requestSignIn(messageRes: Int, afterSignIn: ((android.app.Activity) -> Unit)? = null) {
    android.widget.Toast.makeText(this, messageRes, android.widget.Toast.LENGTH_LONG).show()
    if (afterSignIn != null) com.dorderio.app.Dorderio.pendingActivityAction = afterSignIn
    startActivity(Intent().setClassName(this, "com.dorderio.app.LandingActivity"))
}
