package com.dorderio.app.utilities

import com.dorderio.core.base.getString
import com.dorderio.core.base.isFlagSet
import com.dorderio.core.base.prefs as defaultPrefs
import com.dorderio.menus.BuildConfig
import java.util.Locale

/*
 * Which app this build is (the same sources build the Dorderio app, the PDF apps and the brand
 * kit app), and the small helpers the preference migration (LegacyKt.kt) uses.
 */

val isZeroPdfApp: Boolean get() = BuildConfig.FLAVOR.startsWith("pdf")
val isBrandKitApp: Boolean get() = BuildConfig.FLAVOR.startsWith("brandKit")
val isDorderioApp: Boolean get() = !isZeroPdfApp && !isBrandKitApp
@get:JvmName("isPdfAppValue")
val isPdfApp: Boolean get() = isZeroPdfApp
fun isPdfApp(): Boolean = isPdfApp
@get:JvmName("isDebugBuildValue")
val isDebugBuild: Boolean get() = BuildConfig.DEBUG
fun isDebugBuild(): Boolean = isDebugBuild

@get:JvmName("isLoggedInValue")
val isLoggedIn: Boolean get() = isLoggedIn()

fun isGuestUser(): Boolean = isGuest()

/** A member of a team the server reported (a company role). */
fun isTeamMember(): Boolean = hasRole("team_member") || hasRole("ROLE_BUSINESS")

/** The stored password of an e-mail sign-in, kept for the silent re-sign-in. */
var password: String
    get() = userPrefs.getString("password")
    set(value) {
        userPrefs.edit().putString("password", value).apply()
    }

/** Keys of the per-user preferences (user files are named after the user; the rest is device-wide). */
fun isUserPrefKey(key: String): Boolean = key.startsWith("prefsKeyLastTabFor_") || key.startsWith("userPrefsKey") || key.startsWith("prefsKeyLastMarketplaceSearch")
fun isUserPrefKeyOfUser(key: String): Boolean = key.startsWith("prefsKeyLastMarketplaceSearch")

/** Whether the format catalogue is switched off for this user (the server's company setting). */
fun shouldDisableFormats(): Boolean = defaultPrefs().isFlagSet("prefsKeyDisableFormats")

/** "us" or "\"us\"" -> "US". */
fun String.formatCountryCode(): String = trim().removeSurrounding("\"").uppercase(Locale.ROOT)

/** The language code the server uses ("pt-BR" style for regional variants it knows). */
fun Locale.toLanguageCode(): String = if (language == "pt" && country == "BR") "pt-BR" else language

/** Forgets the actions queued for after sign-in. */
fun clearPendingActions() {
    com.dorderio.app.Dorderio.pendingAction = null
    com.dorderio.app.Dorderio.pendingActivityAction = null
    com.dorderio.app.Dorderio.pendingSignIn = false
    com.dorderio.app.Dorderio.pendingSignInData = null
}

/** Ends the session kept in memory; with [keepCredentials] the stored sign-in stays for a silent re-sign-in. */
fun resetSession(keepCredentials: Boolean) {
    clearPendingActions()
    com.dorderio.app.Dorderio.config = null
    com.dorderio.app.Dorderio.remoteConfig = null
    com.dorderio.app.Dorderio.company = null
    if (!keepCredentials) defaultPrefs().edit().remove("user_token").remove("user_hash").apply()
}
