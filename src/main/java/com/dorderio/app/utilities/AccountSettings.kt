package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.CheckBox
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.SizeRepository
import com.dorderio.app.model.UnitFilter
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.core.util.alertCompat
import com.dorderio.menus.R
import config.ApiEndpoint
import de.greenrobot.event.EventBus
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.Locale
import com.dorderio.core.base.prefs as defaultPrefs

/*
 * What the settings screen reads and changes of the account: language, measurement unit, e-mail
 * notifications. The account is the server's (business/users/me); what it last said is kept in
 * the default preferences.
 */

/** Using the app as a guest, before signing in: settings offers sign-in and a local language. */
val isPreSignIn: Boolean get() = isGuest()

/** The device's language and country codes. */
fun deviceLanguage(): Pair<String, String> = Locale.getDefault().let { it.language to it.country }

/** Uses [code]'s language for the app's texts from now on. */
fun applyLanguage(code: String, context: Context) {
    val locale = Locale.forLanguageTag(code)
    Locale.setDefault(locale)
    defaultPrefs().edit().putString("prefsKeyLanguage", code).apply()
    for (resources in listOf(context.resources, context.applicationContext.resources)) {
        val configuration = resources.configuration
        configuration.setLocale(locale)
        @Suppress("DEPRECATION")
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }
}

/** The units sizes can be given in: those the server listed, else the standard ones. */
private val units: List<UnitFilter> get() = Cache.units.toList().ifEmpty { SizeRepository().units }

/** The paper/measurement unit the user picked (user pref paper_measure_unit), else the locale's. */
val unitFilter: UnitFilter
    get() {
        val name = userPrefs.getString("paper_measure_unit", null) ?: Cache.paperMeasureUnit
            ?: if (Locale.getDefault().country in setOf("US", "LR", "MM")) "in" else "mm"
        return units.firstOrNull { it.name == name } ?: units.first()
    }

/** The unit setting is hidden when sizes need no paper unit. */
val isUnitFilterHidden: Boolean get() = !UsageKt.requiresPaperSize()

/** Keeps what the server reported of the account and tells the screens. */
private fun storeAccount(account: JSONObject) {
    storeUserState(account)
    val edit = defaultPrefs().edit()
    account.optString("email").takeIf { it.isNotEmpty() }?.let { edit.putString("user_email", it) }
    // The account's language is the app's language setting (userLanguageCode, userLocale).
    account.optString("language_code").takeIf { it.isNotEmpty() }?.let { edit.putString("prefsKeyLanguage", it) }
    edit.putString("prefsKeyLicensePlanName", account.optJSONObject("license")?.optString("plan_name").orEmpty())
    val inviters = account.optJSONArray("inviters")
    edit.putStringSet("prefsKeyInviters", (0 until (inviters?.length() ?: 0)).map { inviters!!.optString(it) }.toSet())
    if (account.has("email_notifications")) edit.putBoolean("prefsKeyEmailNotifications", account.optBoolean("email_notifications"))
    edit.apply()
    EventBus.getDefault().post(Event("cmdNotifyProfileChanged"))
}

/** Fetches the account (GET business/users/me), keeps it, then calls back with it (null on failure). */
fun Context.fetchAccount(
    callback: ((JSONObject?) -> Unit)? = null,
    callbackWithHeaders: ((JSONObject?, Map<String, String>?) -> Unit)? = null
) {
    val session = userToken
    FirestarterK<JSONObject>(this, "business/users/me", env = ApiEndpoint.apiUrl()) { response ->
        // A reply for a session that has since ended (signed out, another account signed in) is not kept.
        if (session == userToken) response.result?.let(::storeAccount)
        callback?.invoke(response.result)
        callbackWithHeaders?.invoke(response.result, null)
    }
}

/** Changes account fields (PATCH business/users/me), keeps the answer, then calls back with it. */
fun Context.updateUser(vararg fields: Pair<String, Any?>, callback: ((JSONObject?) -> Unit)? = null) {
    val body = JSONObject().apply { for ((key, value) in fields) put(key, value) }
    FirestarterK<JSONObject>(
        this, "business/users/me", body.toString().toRequestBody("application/json".toMediaType()),
        env = ApiEndpoint.apiUrl(), method = MethodType.PATCH
    ) { response ->
        response.result?.let(::storeAccount)
        callback?.invoke(response.result)
    }
}

/** Asks whether the account gets e-mail notifications and saves the answer; [then] runs once it is done. */
fun Activity.editEmailNotifications(then: () -> Unit) {
    val box = CheckBox(this).apply {
        setText(R.string.email_notifications)
        isChecked = defaultPrefs().getBoolean("prefsKeyEmailNotifications", true)
    }
    alertCompat(defaultPrefs().getString("user_email", null), getString(R.string.email_notifications)) {
        setView(box)
        positiveButton(android.R.string.ok) { updateUser("email_notifications" to box.isChecked) { then() } }
        negativeButton(android.R.string.cancel) { then() }
    }.show()
}

/** Starts the app again from its launcher, as after a change that the open screens can't show. */
fun Activity.relaunch() {
    val start = packageManager.getLaunchIntentForPackage(packageName) ?: return
    startActivity(start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    finish()
}

/** The application context (for changes that outlive the screen, such as the language). */
val appContext: Context get() = com.dorderio.core.base.appContext ?: error("no app context yet")

/** Accounts managed by a company get their support there: the app offers none of its own. */
fun shouldSkipSupportOffer(): Boolean = isManagedAccount

/** Opens the sign-in screen (the landing screen's sign-in choices); [reason] is passed along. */
fun Activity.signIn(reason: String?) {
    startActivity(Intent().setClassName(this, "com.dorderio.app.LandingActivity").putExtra("argSignInReason", reason))
}
