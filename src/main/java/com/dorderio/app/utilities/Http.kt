package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.HostRouting
import config.ApiEndpoint
import com.dorderio.core.util.Logger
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
 * The HTTP client for downloads, JSON request bodies, pings of URLs that become available later,
 * and the configuration fetch.
 */


/** For plain downloads of media URLs; like every client here, it reaches the environment override. */
val httpClient: OkHttpClient by lazy {
    baseClient.newBuilder().addInterceptor(HostRouting).readTimeout(60, TimeUnit.SECONDS).build()
}


fun userLocale(): Locale = userLocale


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

/** Fetches the app configuration (it becomes Dorderio.config); its `s3_key` is kept for uploads. */
fun Context.withConfig(completion: (ApiResponse<JSONObject>) -> Unit) {
    FirestarterK<JSONObject>(this, "config", env = ApiEndpoint.apiUrl()) { response ->
        response.result?.let { com.dorderio.app.Dorderio.config = it }
        response.result?.optString("s3_key")?.takeIf { it.isNotEmpty() }?.let { defaultPrefs().edit().putString("s3_key", it).apply() }
        completion(response)
    }
}
