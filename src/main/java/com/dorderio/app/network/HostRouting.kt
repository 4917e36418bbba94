package com.dorderio.app.network

import config.ApiEndpoint
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.Response

/**
 * With an environment override set, every request goes to the override server: the app's own
 * hosts already point there, and any other host (static assets, Google APIs, Pinterest, S3 and the
 * upload hosts) is sent to `<override>ext/<host>/<path>`. Without an override, requests go where
 * they are addressed.
 */
object HostRouting : Interceptor {
    fun route(url: String): String {
        val root = ApiEndpoint.override() ?: return url
        if (url.startsWith(root)) return url
        val u = url.toHttpUrl()
        return root + "ext/" + u.host + u.encodedPath + (u.encodedQuery?.let { "?$it" } ?: "")
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val routed = route(request.url.toString())
        return chain.proceed(if (routed == request.url.toString()) request else request.newBuilder().url(routed).build())
    }
}
