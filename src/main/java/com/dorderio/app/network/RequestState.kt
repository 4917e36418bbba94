package com.dorderio.app.network

import android.content.Context
import com.dorderio.app.utilities.userEmail
import com.dorderio.core.base.prefs
import com.dorderio.core.util.Logger
import config.ApiEndpoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CountDownLatch

/*
 * The shared state of FirestarterK's requests: the ban flag, the silent sign-in that a 403 starts
 * (other authenticated requests wait on its latch), and the error codes that stand for IO failures.
 */

/** Set once a 429 from the app's own hosts signed the user out. */
@Volatile
var isBanned = false

val silentSignInLock = Any()

/** Counts 1 while a silent sign-in runs; a fresh latch is made for each attempt. */
@Volatile
var silentSignInLatch = CountDownLatch(0)
    private set

/** When the last silent sign-in succeeded (ms), 0 if none did. */
@Volatile
var lastSilentSignInTime = 0L

/** When the first 403 that started a silent sign-in came back (ms). */
@Volatile
var firstForbiddenTime = 0L

/** Thrown where a JSON value does not have the shape the caller needs. */
class JSONRuntimeException(message: String?, cause: Throwable? = null) : RuntimeException(message, cause)

/** Synthetic status codes of requests that got no HTTP answer. */
const val CODE_TIMEOUT = 598
const val CODE_UNKNOWN_HOST = 599
const val CODE_CONNECT = 597
const val CODE_IO = 596

fun IOException.errorCodeOf(): Int = when (this) {
    is SocketTimeoutException -> CODE_TIMEOUT
    is UnknownHostException -> CODE_UNKNOWN_HOST
    is ConnectException -> CODE_CONNECT
    is InterruptedIOException -> if (message?.contains("timeout", true) == true) CODE_TIMEOUT else CODE_IO
    else -> CODE_IO
}

/** 408 and 504 from a server, or a synthetic timeout or unknown host (the host is unreachable). */
fun Int.isTimeoutCode(): Boolean = this == 408 || this == 504 || this == CODE_TIMEOUT || this == CODE_UNKNOWN_HOST

/** Records when a host last timed out, under the keys the support report reads. */
fun markTimeout(baseUrl: String) {
    val key = when {
        baseUrl.startsWith("https://static.app.example/") -> "prefsKeyLastCloudFrontTimeout"
        baseUrl == ApiEndpoint.weBrandUrl() -> "prefsKeyLastWeBrandTimeout"
        baseUrl.startsWith(ApiEndpoint.root()) -> "prefsKeyLastInternalTimeout"
        else -> "prefsKeyLastExternalTimeout"
    }
    try {
        prefs().edit().putLong(key, System.currentTimeMillis()).apply()
    } catch (t: Throwable) {
        Logger.log(5, t)
    }
}

/** A request succeeded on a fallback host after [from] timed out. */
fun reportFallback(context: Context?, from: String, to: String) {
    Logger.info("Fallback from $from to $to succeeded")
}

private val secretFields = Regex("(\"(?:token|hash|user_token|user_hash|email_token|password|signature|policy)\"\\s*:\\s*\")[^\"]*(\")")

/** The body as it may be logged: secrets blanked, at most 500 characters. */
fun sanitizeBody(body: String): String = body.replace(secretFields, "$1***$2").take(500)

/** A short description of a result for logs. */
fun Any?.describe(): String = when (this) {
    null -> "null"
    is JSONObject, is JSONArray -> sanitizeBody(toString())
    else -> toString().take(500)
}

/** Runs a suspending handler on the main thread. */
fun launchOnMain(block: suspend () -> Unit) {
    CoroutineScope(Dispatchers.Main).launch { block() }
}

/**
 * Signs the user in again with the e-mail token kept from the last sign-in, on the calling
 * (worker) thread. Other authenticated requests wait meanwhile. On success the new token and hash
 * replace the stored ones and true is returned.
 */
fun trySilentSignIn(context: Context, endpoint: String): Boolean {
    val latch = synchronized(silentSignInLock) {
        if (firstForbiddenTime == 0L) firstForbiddenTime = System.currentTimeMillis()
        CountDownLatch(1).also { silentSignInLatch = it }
    }
    try {
        val emailToken = prefs().getString("email_token", "") ?: ""
        if (userEmail.isEmpty() || emailToken.isEmpty()) return false

        val request = Request.Builder()
            .url(ApiEndpoint.authUrl() + "silent")
            .post(FormBody.Builder().add("email", userEmail).add("email_token", emailToken).build())
            .build()
        FirestarterK.client.newCall(request).execute().use { response ->
            val json = response.body?.string()?.takeIf { response.isSuccessful && it.isNotEmpty() }
                ?.let { JSONTokener(it).nextValue() as? JSONObject } ?: return false
            val token = json.optString("token")
            val hash = json.optString("hash")
            if (token.isEmpty() || hash.isEmpty()) return false

            prefs().edit().putString("user_token", token).putString("user_hash", hash).commit()
            lastSilentSignInTime = System.currentTimeMillis()
            Logger.info("Silent sign in after 403 on $endpoint")
            return true
        }
    } catch (e: IOException) {
        Logger.log(5, e)
        return false
    } finally {
        latch.countDown()
    }
}

/** The requests FirestarterK has running, to cancel them all at once. */
object ClientPool {
    fun cancelAll() {
        FirestarterK.client.dispatcher.cancelAll()
        FirestarterK.longClient.dispatcher.cancelAll()
    }
}

val FirestarterK.Companion.clientPool: ClientPool get() = ClientPool
