package com.dorderio.app.network

import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.app.utilities.toJsonBody
import config.ApiEndpoint
import org.json.JSONObject

// Requests the team and schedule screens send in a row, and how a failed one is told apart.

/** A status that means no HTTP answer came: no connection, a lost one, or a timeout. */
val Int.isNoConnectionError: Boolean
    get() = this == 0 || this == CODE_CONNECT || this == CODE_IO || isTimeoutCode()

/**
 * Sends each (endpoint, method, json body) to the API host in turn, then runs [then] on the main
 * thread with the responses in order.
 */
fun ToolbarActivity.runRequests(requests: List<Triple<String, MethodType, JSONObject?>>, then: (List<ApiResponse<Any?>>) -> Unit) {
    val responses = ArrayList<ApiResponse<Any?>>()
    fun next(i: Int) {
        if (i == requests.size) { then(responses); return }
        val (endpoint, method, json) = requests[i]
        FirestarterK<Any?>(this, endpoint, json?.toJsonBody(),
            env = ApiEndpoint.url(), method = method, cb = { responses += it; next(i + 1) })
    }
    next(0)
}
