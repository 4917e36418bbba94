/*
 * Sends one HTTP request per instance, starting it from the constructor, and hands the result to a
 * completion callback as an ApiResponse carrying the status code. The constructor calls
 * callEndpoint, which builds the request, waits for any silent sign-in in progress, applies
 * cookies and auth headers, executes through one of two shared OkHttp clients and turns transport
 * failures into synthetic responses. Status handling there can log the user out on 429, retry
 * through handleForbidden on 403, or switch baseUrl to a fallback host on timeout and call itself
 * again. The body string then returns to the init block, which parses it as JSON when possible and
 * delivers it synchronously or on the UI thread, depending on completeImmediately. Shared sign-in
 * state, made of the latch, its lock and the ban flag, coordinates concurrent instances.
 */
package com.dorderio.app.network

import com.dorderio.app.utilities.Analytics
import android.content.Context
import com.dorderio.app.utilities.LogOutFlow
import com.dorderio.app.utilities.baseClient
import com.dorderio.app.utilities.cookieAppName
import com.dorderio.app.utilities.cookieFlavour
import com.dorderio.app.utilities.isAnonymousUser
import com.dorderio.app.utilities.logOut
import com.dorderio.app.utilities.userAgent
import com.dorderio.app.utilities.userEmail
import com.dorderio.app.utilities.userHash
import com.dorderio.app.utilities.userLocale
import com.dorderio.app.utilities.userToken
import com.dorderio.core.base.runDelayedOnUi
import com.dorderio.core.util.formatLocale
import com.google.gson.JsonSyntaxException
import com.dorderio.app.network.ApiResponse
import config.ApiEndpoint
import java.io.IOException
import java.util.concurrent.TimeUnit
import com.dorderio.core.util.Logger
import okhttp3.CacheControl
import okhttp3.Credentials
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.internal.EMPTY_REQUEST
import okhttp3.internal.tls.OkHostnameVerifier
import org.jetbrains.anko.runOnUiThread
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * The request starts as soon as the object is constructed, and blocking makes both the network
 * call and the completion run on the constructing thread. method defaults to POST when a body is
 * given and to GET otherwise. The default completion forwards to the first non-null of callback,
 * cb, success and then. Only when all four are null does it run customResultHandler through
 * launchOnMain. Passing an explicit completion replaces all of these.
 */
class FirestarterK<T>(
    c: Context?,
    val endpoint: String,
    private val body: RequestBody? = null,
    env: String = ApiEndpoint.defaultEnv(),
    val anonymous: Boolean = isAnonymousUser,
    blocking: Boolean = false,
    val completeImmediately: Boolean = blocking,
    val method: MethodType = if (body != null) MethodType.POST else MethodType.GET,
    val readBodyAlways: Boolean = false,
    val ignore403: Boolean = false,
    val useLongClient: Boolean = false,
    val requestModifier: (Request.Builder.() -> Unit)? = null,
    // Other call forms: the completion under other names, and flags that keep the behaviour above
    callback: ((ApiResponse<T>) -> Unit)? = null, cb: ((ApiResponse<T>) -> Unit)? = null,
    success: ((ApiResponse<T>) -> Unit)? = null, then: ((ApiResponse<T>) -> Unit)? = null,
    customResultHandler: (suspend (ApiResponse<T>) -> Unit)? = null,
    silent: Boolean = false, quiet: Boolean = false, useCache: Boolean = false, trial: Boolean = false,
    requiresResponse: Boolean = false, rescheduleOnError: Boolean = false, expectNoContent: Boolean = false,
    withApiKey: Boolean = false, forceIPv4: Boolean = false, addRedirectionHeader: Boolean = false, post: Boolean = false,
    authToken: String? = null, brandKitToken: String? = null,
    completion: ((ApiResponse<T>) -> Unit) = { (callback ?: cb ?: success ?: then)?.invoke(it) ?: customResultHandler?.let { h -> launchOnMain { h(it) } } }
) {
    // Joined directly with endpoint, so the two strings must form a full URL. It is mutable
    // because a timeout on the static assets host or the auth host swaps it for a fallback host,
    // and that swap lasts for the life of the instance.
    var baseUrl: String = env

    // Only the application context is kept. It is used to post results to the UI thread, to log
    // out on a ban and for silent sign-in; when it is null, those paths fall back or are skipped.
    var context = c?.applicationContext
    private set

    // Holds the URL that timed out just before the switch to a fallback host. A later successful
    // response while this is set is reported through reportFallback.
    private var previousUrl: String? = null

    // Stamped at the start of every attempt, retries included, so handleForbidden compares the
    // newest attempt against firstForbiddenTime.
    var lastCallTime: Long = 0L
    private set

    // The call is logged before the request is made. callEndpoint then runs synchronously when
    // completeImmediately is true and on a new thread otherwise.
    init {
        Analytics.log("$baseUrl$endpoint $method", "#26A69A")

        callEndpoint(completeImmediately) { s, response ->
            val completeSafely: (T?, Response) -> Unit = { result, response ->
                try {
                    completion(ApiResponse(result, response.code))
                } catch (e: Exception) {
                    // Describing the result can itself throw, so a fixed text is used in that
                    // case.
                    val description = try {
                        "$endpoint $method: ${result.describe()}"
                    } catch (t: Throwable) {
                        Logger.log(6, t)
                        "$endpoint $method: Invalid result"
                    }

                    Logger.error(Exception(description, e))

                    // Data-shaped errors lead to one more call with a null result. For example, a
                    // handler expecting a JSONObject that receives a String throws
                    // ClassCastException and is then called again with null. Any other exception,
                    // or a failure in that second call, is logged and rethrown.
                    if (e is ClassCastException || e is NullPointerException ||
                        e is JsonSyntaxException ||
                        e is JSONException || e is JSONRuntimeException
                    ) {
                        // Null out the result and retry getting it
                        try {
                            completion(ApiResponse(null, response.code))
                        } catch (e: Exception) {
                            Logger.error(Exception(description, e))
                            throw e
                        }
                    } else
                        throw e
                }
            }

            // Every response is logged with its status, and the result description is appended for
            // failures. completeImmediately decides whether the completion runs right away on the
            // current thread or is posted with runDelayedOnUi.
            val completeOnUi: (T?, Response) -> Unit = { result, response ->
                Analytics.log("${response.code} $method: $baseUrl$endpoint${if (response.isSuccessful) "" else " <${result.describe()}>"}", "#4CAF50")

                if (completeImmediately)
                    completeSafely(result, response)
                else
                    runDelayedOnUi { completeSafely(result, response) }
            }

            // A null string means the body was not read, either because the status failed without
            // readBodyAlways or because reading failed. The completion then gets a null result
            // together with the status code.
            if (s == null) {
                Logger.debug("OkHTTP Response unsuccessful or empty: $endpoint $method")
                Logger.debug("status code: " + response.code + " : " + endpoint + " " + method)
                completeOnUi(null, response)
            } else if (s.isNotEmpty()) {
                val error: Throwable? = try {
                    // nextValue yields a JSONObject or JSONArray for structured bodies and a plain
                    // value otherwise; a body of 42 gives an Integer, so the raw string s is
                    // passed instead. The cast to T is unchecked, so a type mismatch only surfaces
                    // inside the completion, where completeSafely handles it.
                    val resultJson = JSONTokener(s).nextValue()
                    // Some endpoints return ints or strings formatted as JSON
                    completeOnUi((if (resultJson is JSONObject || resultJson is JSONArray) resultJson else s) as T, response)
                    null
                } catch (t: Throwable) {
                    Logger.log(6, t)
                    t
                }

                // A parse failure, or any exception escaping completeOnUi, falls back to
                // completing with a null result.
                if (error != null)
                    completeOnUi(null, response)
            } else {
                Logger.debug("No content in response for: $endpoint $method")
                completeOnUi(null, response)
            }
        }
    }

    // Builds and runs one attempt, and is re-entered with the same responseCallback for fallback
    // hosts and for 403 retries. The concatenated URL must parse as an HTTP URL, otherwise the !!
    // throws before any thread starts. responseCallback receives the body string, or null when it
    // was unread, plus the real or synthetic Response.
    private fun callEndpoint(forceSync: Boolean, responseCallback: (String?, Response) -> Unit) {
        lastCallTime = System.currentTimeMillis()

        Logger.debug("url:: $baseUrl$endpoint")
        val canonicalUrl = "$baseUrl$endpoint"

        val httpUrl = canonicalUrl.toHttpUrlOrNull()!!

        val url = httpUrl.newBuilder().build().toString()
        val b = Request.Builder()
        b.url(url)

        // A DELETE without a body gets an empty request body. When a body exists, the when below
        // picks the verb, and a GET carrying a body is sent as POST.
        if (method == MethodType.DELETE) {
            b.method("DELETE", EMPTY_REQUEST)
        }
        body?.let {
            when (method) {
                MethodType.POST -> b.post(it)
                MethodType.PUT -> b.method("PUT", it)
                MethodType.PATCH -> b.method("PATCH", it)
                MethodType.DELETE -> b.method("DELETE", it)
                else -> b.post(it)
            }
        }

        val call: () -> Unit = call@{
            // Authenticated calls wait here while another call's silent sign-in holds the latch,
            // so the headers built below carry the refreshed token. Anonymous and ignore403 calls
            // skip the wait. Failures while waiting are only logged, and the call goes ahead.
            if (!anonymous && !ignore403 && !isAnonymousUser) {
                try {
                    // Wait for OkHttp call to resolve when there's a login attempt in progress (triggered by a 403 in another call)
                    isBanned

                    if (synchronized(silentSignInLock) { silentSignInLatch.count } > 0) {
                        Logger.info("Waiting for silent sign in for $endpoint $method")
                        silentSignInLatch.await() // Wait for silent sign in to resolve
                        Logger.info("Done waiting for silent sign in for $endpoint $method")
                    }
                } catch (t: Throwable) {
                    Logger.log(5, t)
                }
            }

            var response: Response? = null
            var result: String? = null

            // Reads whatever body remains into the logs, with sanitizeBody applied for analytics,
            // so the body is consumed before it is discarded. A failure while reading is logged
            // and followed by a direct close.
            fun closeResponse() {
                try {
                    response?.body?.run {
                        string().let {
                            Logger.debug("$endpoint $method, response.body(): $it")
                            Analytics.log("$endpoint $method, response.body(): ${sanitizeBody(it)}", "#FFC300")
                        }

                        closeResponse()
                    }
                } catch (t: Throwable) {
                    Logger.log(2, t)
                    try {
                        response?.body?.close()
                    } catch (t: Throwable) {
                        Logger.log(2, t)
                    }
                }
            }

            try {
                // Headers are applied inside the deferred call, after the sign-in wait, so they
                // use the current token and hash.
                applyHeaders(this, b)

                val request = b.build()

                // execute2 turns IOExceptions into synthetic responses, so only other throwables
                // reach the outer catch.
                response = execute2(this, request)

                when (response.code) {
                    // A 429 from one of the main API hosts is treated as a ban. Under the sign-in
                    // lock, the first caller that has a context sets isBanned and logs out on the
                    // UI thread; later callers only log. The completion is never called for this
                    // request. A 429 from any other host goes on like a normal error.
                    429 -> if (baseUrl == ApiEndpoint.primaryUrl() || baseUrl == ApiEndpoint.googleApisUrl() ||
                        baseUrl == ApiEndpoint.apiUrl() || baseUrl == ApiEndpoint.defaultEnv()
                    ) {
                        synchronized(silentSignInLock) {
                            Analytics.log("USER IS BANNED", "#FF0000")

                            if (!isBanned) {
                                context?.run {
                                    isBanned = true

                                    runOnUiThread {
                                        logOut(LogOutFlow.BAN)
                                    }
                                }
                            }
                        }

                        closeResponse()

                        return@call // Should not proceed to run the completion
                    }
                    // A 500 is only reported, and the response still flows on to the completion.
                    500 -> Logger.error(Exception("500 for endpoint: $endpoint $method"))
                    403 -> {
                        // A true result means handleForbidden has either re-issued the call with
                        // the same callback or logged the user out, so this attempt stops without
                        // completing.
                        if (handleForbidden(this, responseCallback, forceSync)){
                            closeResponse()
                            return@call
                        }
                    }
                }

                Logger.debug("Calling callback: $endpoint $method")

                // A timeout on the static assets host retries once against the mirror host.
                // Afterwards baseUrl no longer matches, so a second timeout is delivered normally.
                // The retry reuses responseCallback, and this attempt returns without invoking it.
                if (response.code.isTimeoutCode() && baseUrl == "https://static.app.example/assets/") {
                    previousUrl = url
                    baseUrl = "https://s3.amazonaws.com/assets.app.example/assets/"
                    closeResponse()
                    response = null

                    callEndpoint(forceSync, responseCallback)
                    return@call
                }

                // The auth host gets the same swap, to its secondary host, with the same hand-off
                // of responseCallback to the retry.
                if (response.code.isTimeoutCode() && baseUrl == ApiEndpoint.authUrl()) {
                    previousUrl = url
                    baseUrl = ApiEndpoint.secondaryAuthUrl()
                    closeResponse()
                    response = null

                    callEndpoint(forceSync, responseCallback)
                    return@call
                }

                if (previousUrl != null && response.isSuccessful) reportFallback(context, previousUrl!!, url)

                // The body is read only when the call succeeded or readBodyAlways is set;
                // otherwise result stays null and closeResponse drains the body. A read failure
                // replaces response with a synthetic one, coded by errorCodeOf or 999 for non-IO
                // throwables, and result stays null.
                if (readBodyAlways || response.isSuccessful) {
                    try {
                        result = response.body?.string()
                    } catch (e: IOException) {
                        val code = e.errorCodeOf()
                        if (code.isTimeoutCode()) {
                            Logger.warn("Timeout reading body for $endpoint $method", e)
                            markTimeout(baseUrl)
                        } else {
                            Logger.error(Exception("Unexpected failure reading body for $endpoint $method", e))
                        }
                        closeResponse()
                        response = errorResponse(request, e, code)
                    } catch (t: Throwable) {
                        Logger.error(Exception("Unexpected failure reading body for $endpoint $method", t))
                        closeResponse()
                        response = errorResponse(request, t, 999)
                    }
                }
                else
                    closeResponse()
            } catch (t: Throwable) {
                // Any other failure yields a synthetic 999 response. If the builder cannot build,
                // a bare request for the URL is used so the response still has a request attached.
                Logger.error(Exception("Unexpected exception for $endpoint $method", t))

                closeResponse()

                response = errorResponse(
                    try {
                        b.build()
                    } catch (t: Throwable) {
                        Logger.error(t)
                        Request.Builder().url(url).build()
                    },
                    t, 999
                )
            }

            val r = response

            // With forceSync, delivery happens on this thread. Otherwise the result is posted to
            // the UI thread, using runDelayedOnUi when there is no context.
            if (forceSync && r != null)
                responseCallback(result, r)
            else if (r != null) {
                context?.let { c ->
                    c.runOnUiThread { responseCallback(result, r) }
                } ?: runDelayedOnUi { responseCallback(result, r) }
            }
        }

        if (forceSync) {
            Logger.debug("Sync: $endpoint $method")
            call()
        } else {
            Logger.debug("Async: $endpoint $method")
            // The async path starts a new plain thread for each attempt, each retry included.
            Thread { call() }.start()
        }
    }

    // Builds a response with no network behind it, so failures follow the same path as real
    // replies. It carries the given code (for example 999), HTTP/1.1, and the throwable's message
    // or an empty string.
    private fun errorResponse(request: Request, t: Throwable, code: Int): Response {
        val response = Response.Builder()
        response.request(request)
        response.code(code)
        response.protocol(Protocol.HTTP_1_1)
        response.message(t.message ?: "")
        return response.build()
    }

    companion object {
        /**
         * Default client: createClient(1) gives 35-second connect, read and write timeouts and a
         * 1-minute limit on the whole call.
         */
        var client = createClient(1)

        /**
         * Used when useLongClient is set: createClient(2) gives 70 seconds per phase and a
         * 2-minute call limit.
         */
        var longClient = createClient(2)

        /**
         * Drops the pooled connections of both clients, off the calling thread.
         */
        fun evictConnections() {
            Thread {
                client.connectionPool.evictAll()
                longClient.connectionPool.evictAll()
            }.start()
        }

        /**
         * Derives from baseClient, so its settings carry over, and scales every per-phase timeout
         * to minutes × 35 seconds. HostRouting is added as an interceptor, and OkHostnameVerifier
         * is set unless ApiEndpoint.isTesting is true.
         */
        fun createClient(minutes: Int): OkHttpClient = baseClient.newBuilder().apply {
            val timeout = minutes * 35L
            connectTimeout(timeout, TimeUnit.SECONDS)
            readTimeout(timeout, TimeUnit.SECONDS)
            writeTimeout(timeout, TimeUnit.SECONDS)
            callTimeout(minutes.toLong(), TimeUnit.MINUTES)
            addInterceptor(HostRouting)
            if (!ApiEndpoint.isTesting)
                hostnameVerifier(OkHostnameVerifier)
        }.build()

        /**
         * Returns true when it has handled a 403, so the caller stops, and false to pass the
         * response on to the completion. Only non-anonymous requests for a signed-in user with an
         * email are handled. If a sign-in is pending, it waits and retries when that sign-in ended
         * within 15 s. If one ended under 45 s ago, it retries only calls started before
         * firstForbiddenTime. Otherwise it attempts a silent sign-in, retrying on success and
         * logging out on failure.
         */
        private fun handleForbidden(k: FirestarterK<*>, responseCallback: (String?, Response) -> Unit, forceSync: Boolean): Boolean {
            Logger.info("Resp 403: ${k.endpoint} ${k.method}")

            // Wait for OkHttp call to resolve when there's a login attempt in progress (triggered by a 403 in another call)
            val waitCount = synchronized(silentSignInLock) { silentSignInLatch.count }

            if (!k.anonymous && !isAnonymousUser) {
                if (userEmail.isEmpty()) {
                    Analytics.log("Already logged out", "#FFC300")
                } else {
                    if (waitCount > 0) {

                        Logger.info("Waiting for silent sign in for ${k.endpoint} ${k.method}")
                        silentSignInLatch.await() // Wait for silent sign in to resolve
                        Analytics.log("Done waiting for silent sign in for ${k.endpoint} ${k.method}", null)
                        // See if we were successful

                        if ((System.currentTimeMillis() - lastSilentSignInTime) / 1000 <= 15) {
                            Logger.info("and it was successful, reattempting call to ${k.endpoint} ${k.method}")
                            k.callEndpoint(forceSync, responseCallback)
                            return true
                        } else
                            Logger.info("but it failed, proceeding with normal error handling for ${k.endpoint} ${k.method}")
                    }
                    else if ((System.currentTimeMillis() - lastSilentSignInTime) / 1000 < 45) {
                        val seconds = (System.currentTimeMillis() - lastSilentSignInTime) / 1000
                        if (k.lastCallTime < firstForbiddenTime) {
                            Analytics.log("Endpoint called before the very first 403 was returned, result returned 403 after successful silent sign in: ${k.endpoint} ${k.method}, time ${seconds}s", "#FFC300")
                            k.callEndpoint(forceSync, responseCallback)
                            return true
                        }
                        Analytics.log("Got 403 for endpoint while successful login was less than 45s ago: ${k.endpoint} ${k.method}, time ${seconds}s", "#FFC300")
                        Logger.error(Exception("Got 403 for endpoint while successful login was less than 45s ago: ${k.endpoint} ${k.method}, time ${seconds}s"))
                    } else {
                        k.run {
                            if (ignore403) {
                                Logger.info("Ignoring 403 for $endpoint $method")
                            } else {
                                // A failed silent sign-in logs the user out and still returns
                                // true, so no completion runs for this request. Without a context,
                                // sign-in cannot be tried and the 403 goes on to the completion.
                                context?.let { context ->
                                    if (trySilentSignIn(context, endpoint)) {
                                        Logger.info("Silent sign in successful")
                                        callEndpoint(forceSync, responseCallback)
                                        return true
                                    } else {
                                        Analytics.log("Silent sign in failed, logging out", "#FFC300")
                                        context.logOut(LogOutFlow.SILENT)
                                        return true
                                    }

                                } ?: Analytics.log("Context is null for $endpoint $method, silent sign in impossible", "#FFC300").also {
                                    Logger.error(Exception("Context is null for $endpoint $method, silent sign in impossible"))
                                }
                            }
                        }
                    }
                }
            } else {
                Logger.info("Proceeding with normal error handling for ${k.endpoint} ${k.method}")
            }
            return false
        }

        /**
         * Picks the long client when useLongClient is set. An IOException becomes a synthetic
         * response coded by errorCodeOf, and timeouts also mark baseUrl through markTimeout. Other
         * throwables propagate to the caller.
         */
        private fun execute2(k: FirestarterK<*>, request: Request): Response {
            return try {
                (if (k.useLongClient) longClient else client).newCall(request).execute()
            } catch (e: IOException) {
                val code = e.errorCodeOf()
                if (code.isTimeoutCode()) {
                    Logger.warn("Timeout for ${k.endpoint} ${k.method}", e)
                    markTimeout(k.baseUrl)
                } else {
                    Logger.error(Exception("Unexpected failure for ${k.endpoint} ${k.method}", e))
                }
                k.errorResponse(request, e, code)
            }
        }

        private fun applyHeaders(k: FirestarterK<*>, b: Request.Builder) {
            val userToken = userToken
            val userHash = userHash
            // A flavour of beta appends "; flavour=beta", while an empty flavour adds nothing.
            val cookieFlavour = if (cookieFlavour.isEmpty()) "" else "; flavour=$cookieFlavour"
            val userLocale = userLocale.formatLocale()

            // Only the first matching branch applies. A requestModifier replaces all cookie
            // handling, and the static assets host gets network-only cache control with no cookie.
            // The literal googleapis host gets a Referrer. Anonymous calls and auth hosts get a
            // cookie without user credentials, and all other calls get the full cookie with token
            // and hash.
            when {
                k.requestModifier != null -> b.apply(k.requestModifier)
                k.baseUrl == "https://static.app.example/assets/" -> b.cacheControl(CacheControl.FORCE_NETWORK)
                k.baseUrl == "https://www.googleapis.com/" -> b.addHeader("Referrer", ApiEndpoint.googleApisUrl())
                k.anonymous || k.baseUrl in listOf(ApiEndpoint.authUrl(), ApiEndpoint.secondaryAuthUrl()) -> {
                    b.addHeader("Cookie", "ver=4.6.1; locale=$userLocale; app_name=$cookieAppName$cookieFlavour")
                }
                else -> {
                    b.addHeader("Cookie", "mobile=android; user_token=$userToken; user_hash=$userHash; " +
                            "ver=4.6.1; locale=$userLocale; app_name=$cookieAppName$cookieFlavour")
                }
            }

            when (k.baseUrl) {
                // header replaces any User-Agent already on the builder, unlike addHeader, which
                // appends.
                ApiEndpoint.primaryUrl() -> b.header("User-Agent", userAgent)
            }

            // Since && binds tighter than ||, the googleApis and api hosts always get Basic auth,
            // even with empty credentials or on an anonymous call. The primary host needs a
            // non-empty token and hash and a non-anonymous call.
            if (k.baseUrl == ApiEndpoint.googleApisUrl() || k.baseUrl == ApiEndpoint.apiUrl() ||
                k.baseUrl == ApiEndpoint.primaryUrl() && userToken.isNotEmpty() && userHash.isNotEmpty() && !k.anonymous
            ) {
                b.header("Authorization", Credentials.basic(userToken, userHash))
                b.build()
                Logger.debug("INTERCEPT BASIC AUTH $b ${k.endpoint} ${k.method}")
            }
        }
    }
}
