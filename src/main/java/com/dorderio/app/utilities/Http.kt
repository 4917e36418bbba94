package com.dorderio.app.utilities

import android.content.Context
import android.content.Intent
import android.os.Build
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.HostRouting
import config.ApiEndpoint
import com.dorderio.core.base.appContext
import com.dorderio.core.util.Logger
import com.dorderio.menus.BuildConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.jetbrains.anko.AnkoAsyncContext
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.TimeUnit
import com.dorderio.core.base.prefs as defaultPrefs

/*
 * What the app's HTTP requests carry (cookie values, user agent, locale), the shared HTTP clients,
 * JSON request bodies, pings of URLs that become available later, and signing out.
 */

/** The client every other client is built from; it routes requests to the environment override. */
val baseClient: OkHttpClient by lazy {
    OkHttpClient.Builder().addInterceptor(HostRouting).followRedirects(true).build()
}

/** For plain downloads of media URLs. */
val httpClient: OkHttpClient by lazy {
    baseClient.newBuilder().readTimeout(60, TimeUnit.SECONDS).build()
}

const val cookieAppName = "dorderioMenu"

val cookieFlavour: String get() = BuildConfig.FLAVOR

val userAgent: String get() = "Dorderio/4.6.1 (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"

/** The language the user chose (stored as `prefsKeyLanguage`), else the device's. */
val userLocale: Locale
    get() = (if (appContext != null) defaultPrefs().getString("prefsKeyLanguage", null) else null)
        ?.takeIf { it.isNotEmpty() }?.let { Locale.forLanguageTag(it.replace('_', '-')) } ?: Locale.getDefault()

fun userLocale(): Locale = userLocale

/** No session at all: requests go without the user's token. */
val isAnonymousUser: Boolean get() = appContext == null || userToken.isEmpty()

private val jsonType = "application/json; charset=utf-8".toMediaType()

fun JSONObject.toJsonBody(): RequestBody = toString().toRequestBody(jsonType)
fun JSONArray.toJsonBody(): RequestBody = toString().toRequestBody(jsonType)
fun JSONObject.jsonBody(): RequestBody = toJsonBody()
fun jsonBody(json: Any): RequestBody = json.toString().toRequestBody(jsonType)
fun toRequestBody(json: Any): RequestBody = json.toString().toRequestBody(jsonType)
fun jsonRequestBody(json: Any): RequestBody = json.toString().toRequestBody(jsonType)
fun Any.toBody(): RequestBody = toString().toRequestBody(jsonType)
/** The upload-signing request: the policy document as JSON. */
fun JSONObject.toAuthResponse(): RequestBody = toJsonBody()

/** Whether [url] answers with a 2xx status now. Blocks: call it off the UI thread. */
fun ping(url: String): Boolean = try {
    httpClient.newCall(Request.Builder().url(url).get().build()).execute().use { it.isSuccessful }
} catch (t: Throwable) {
    Logger.log(3, t)
    false
}

/**
 * Pings [url] up to [attempts] times, [interval] seconds apart. Returns null once [alive] says the
 * receiver is gone (nothing is reported then), else whether the URL answered.
 */
fun <T> AnkoAsyncContext<T>.ping(url: String, attempts: Int = 1, interval: Float = 5f, start: Long = System.currentTimeMillis(), alive: T.() -> Boolean = { true }): Boolean? {
    for (i in 0 until attempts) {
        val owner = weakRef.get() ?: return null
        if (!owner.alive()) return null
        if (com.dorderio.app.utilities.ping(url)) return true
        if (i < attempts - 1) Thread.sleep((interval * 1000).toLong())
    }
    Logger.debug("Ping of $url failed after ${System.currentTimeMillis() - start} ms")
    return false
}

/** Pings [url] in [scope] and reports the result on the main thread. */
fun pingUrl(url: String, context: Context?, scope: CoroutineScope = CoroutineScope(Dispatchers.IO), completion: (Boolean) -> Unit) {
    scope.launch(Dispatchers.IO) {
        val ok = ping(url)
        withContext(Dispatchers.Main) { completion(ok) }
    }
}

/**
 * Signs the user out: the session and the per-user preferences go, and the landing screen opens
 * with [flow] (a ban shows its dialog there).
 */
fun Context.logOut(flow: LogOutFlow) {
    defaultPrefs().edit().remove("user_token").remove("user_hash").remove("email_token").remove("prefsKeyGuest").commit()
    userPrefs.edit().clear().commit()
    startActivity(Intent().setClassName(this, "com.dorderio.app.LandingActivity")
        .putExtra("argLogOutFlow", flow.ordinal)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
}

/** Fetches the app configuration; its `s3_key` is kept for uploads. */
fun Context.withConfig(completion: (ApiResponse<JSONObject>) -> Unit) {
    FirestarterK<JSONObject>(this, "config", env = ApiEndpoint.apiUrl()) { response ->
        response.result?.optString("s3_key")?.takeIf { it.isNotEmpty() }?.let { defaultPrefs().edit().putString("s3_key", it).apply() }
        completion(response)
    }
}
