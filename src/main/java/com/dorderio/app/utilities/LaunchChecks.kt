package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.webkit.CookieManager
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.Dorderio
import com.dorderio.core.util.AlertCompat
import com.dorderio.menus.BuildConfig
import config.ApiEndpoint

/*
 * What the launcher (LandingActivity) asks about this build, the launch and the session.
 */

/** The free PDF tools build (its landing asks to accept the terms first). */
fun PdfToolsFree(): Boolean = BuildConfig.FLAVOR == "pdfToolsFree"

/** The grid-maker build (animated logo on the landing). */
val isTestDroneGrid: Boolean get() = BuildConfig.FLAVOR.startsWith("grid")

/** Whether the app may be used without an account (server configuration `guest_allowed`). */
val isGuestAllowed: Boolean get() = Dorderio.config?.optBoolean("guest_allowed", false) ?: false

/** The landing hides its description line (the PDF builds). */
val isDescriptionHidden: Boolean get() = isZeroPdfApp

/** The company's title and colour replace the app name on the signed-in splash. */
val titleMatchesAppButtonTone: Boolean get() = company != null

/** Without a company the app name stays on the splash. */
val hideDefaultBrand: Boolean get() = true

/** The screen was started without user interaction (extra "argSilent"): no guest button, no cookie refresh. */
val Activity.isLaunchedSilently: Boolean get() = intent?.getBooleanExtra("argSilent", false) == true

/** The screen was opened from inside the app rather than by the launcher (extra "argOpenedFromApp"). */
val Activity.openedFromApp: Boolean get() = intent?.getBooleanExtra("argOpenedFromApp", false) == true

/** Activities alive in this process. */
val runningActivities: Int get() = com.dorderio.core.base.runningActivityCount

/** False after the user was banned: the app then sends no more requests until restarted. */
@Volatile var requestsEnabled: Boolean = true

/** The branding of the user's company, as the server reported it (Dorderio.company). */
class CompanyBrand(val title: String?, val logo: String?, val titleColor: Int?)

val company: CompanyBrand?
    get() = Dorderio.company?.let { json ->
        CompanyBrand(json.optString("name").ifEmpty { null }, json.optString("logo").ifEmpty { null },
            json.optString("title_color").takeIf { it.startsWith("#") }?.let { runCatching { Color.parseColor(it) }.getOrNull() })
    }

/** Lets a signed-out user browse the public products (templates and formats offered to everyone). */
fun givePublicProductsAccess(context: Context) {
    com.dorderio.core.base.prefs().edit().putBoolean("prefsKeyPublicProductsAccess", true).apply()
}

/**
 * Copies the session to the WebView's cookies for the app's web hosts (the editor page reads it);
 * [signedIn] false leaves only the anonymous cookies.
 */
fun updateCookies(context: Context, signedIn: Boolean) {
    val manager = runCatching { CookieManager.getInstance() }.getOrNull() ?: return
    val url = ApiEndpoint.defaultEnv()
    val anonymous = listOf("mobile=android", "ver=4.6.1", "app_name=dorderio")
    val session = if (signedIn && isLoggedIn()) listOf("user_token=$userToken", "user_hash=$userHash") else listOf("user_token=", "user_hash=")
    (anonymous + session).forEach { manager.setCookie(url, it) }
    manager.flush()
}

@JvmName("updateCookiesOf")
fun Context.updateCookies(signedIn: Boolean) = updateCookies(this, signedIn)

/** Shows [alert] with its positive button keyed by [key] (for UI tests); null when it could not show. */
fun <D : AlertDialog> showAlert(alert: AlertCompat<D>, key: Any? = null): D? =
    alert.show()?.also { dialog -> key?.let { dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.contentDescription = it.toString() } }
