package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.telephony.TelephonyManager
import android.util.Patterns
import com.dorderio.core.base.getString
import com.dorderio.core.base.prefs
import com.dorderio.core.base.loadStringSet
import com.dorderio.core.util.isOnline
import com.dorderio.core.util.toast
import com.dorderio.menus.BuildConfig
import com.dorderio.menus.R
import de.greenrobot.event.EventBus
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.Locale

/** The kinds of support request; the server files each under its type (lower case). */
enum class Support(val allowsShortDescription: Boolean, val messageRes: Int) {
    LIVE_BUG(false, R.string.report_an_issue),
    CRASH(false, R.string.report_a_crash),
    UNHAPPY(true, R.string.send_feedback),
    FEATURE_REQUEST(false, R.string.request_a_feature),
    COPYRIGHT(true, R.string.report_an_issue),
    PURCHASE(true, R.string.send_feedback)
}

/** The build flavour the server's per-app settings are keyed by. */
val flavorKey: String get() = BuildConfig.FLAVOR

/** White-label (WeBrand) builds and their app key; this build is the Dorderio app. */
const val weBrandKey = "weBrand"
fun isWeBrand(): Boolean = BuildConfig.FLAVOR == weBrandKey
fun usesWeBrand(): Boolean = isWeBrand()

/** Video-only builds show no design projects; this build shows both. */
fun isVideoOnly(): Boolean = BuildConfig.FLAVOR.startsWith("video")
fun isVideoEnabled(): Boolean = true

/** Plan states as the server reported them (see UserState.kt). */
fun isPaidSubscriber(): Boolean = isPro
fun isTrialing(): Boolean = isSignedIn() && hasRole("trial")
fun isEnterprise(): Boolean = isSignedIn() && hasRole("ROLE_ENTERPRISE")


/** Play order ids of the subscriptions bought on this device. */
val orderIds: Set<String> get() = prefs().loadStringSet("prefsKeyOrderIds")

/** Push ids sent with debug information, once the push services registered. */
val oneSignalId: String? get() = prefs().getString("prefsKeyOneSignalId").ifEmpty { null }
val firebaseToken: String? get() = prefs().getString("prefsKeyFirebaseToken").ifEmpty { null }

fun currentLocale(): Locale = Locale.getDefault()

/** The locale of the app's language setting (the device locale when none is set). */
fun getLocaleSetting(): Locale = prefs().getString("prefsKeyLanguage").let { if (it.isEmpty()) Locale.getDefault() else Locale.forLanguageTag(it) }

/** The country of the SIM or network, else of the locale (upper case), or null. */
fun Context.getCountryCode(): String? {
    val tm = getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
    return listOf(tm?.simCountryIso, tm?.networkCountryIso, currentLocale().country)
        .firstOrNull { !it.isNullOrBlank() }?.uppercase(Locale.ROOT)
}

/** The country named by an ISO code, in the user's language. */
fun Context.loadCountry(code: String, onLoaded: (com.dorderio.app.model.Country) -> Unit) {
    onLoaded(com.dorderio.app.model.Country(code, Locale("", code).getDisplayCountry(currentLocale()).ifEmpty { code }))
}

val String.isValidEmail: Boolean get() = Patterns.EMAIL_ADDRESS.matcher(this).matches()

/** Toasts and returns true when the device is offline. */
fun Context.checkOffline(): Boolean {
    if (isOnline(this)) return false
    toast(R.string.please_check_your_internet_connection_and_try_again)
    return true
}

/** Forgets the feedback form's draft. */
fun Context.resetFeedback() {
    prefs().edit().remove("prefsKeyFeedbackDraft").remove("prefsKeyFeedbackType").apply()
}

/** Registers this object's onEvent methods with the event bus (once). */
fun Any.registerEventBus() {
    if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
}

/** A JSON request body. */
fun JSONObject.toRequestBody(): RequestBody = toString().toRequestBody("application/json; charset=utf-8".toMediaType())
