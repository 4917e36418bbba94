package com.dorderio.app.network

/**
 * One delivered answer of a request: the parsed body ([result]: a JSONObject, a JSONArray, the raw
 * text, or null) and the HTTP status (or a synthetic error code, 999 for unexpected failures).
 */
class ApiResponse<out T>(val result: T?, val status: Int) {
    val statusCode: Int get() = status
    val code: Int get() = status
    val body: T? get() = result
    val json: T? get() = result
    val data: T? get() = result
    val success: Boolean get() = status in 200..299
    /** The request did not reach the server (no answer: the client reports 999). */
    val connectionError: Boolean get() = status == 999 || status <= 0

    override fun toString() = "ApiResponse($status, $result)"
}

/** The result type of callers that read it untyped. */
typealias AnyApiResponse = ApiResponse<Any?>

typealias ServerResponse<T> = ApiResponse<T>
