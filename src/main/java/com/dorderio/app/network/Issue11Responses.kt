package com.dorderio.app.network

/** The answer's body (JSON, text or null), under the name the registration handler reads. */
val ApiResponse<*>.content: Any? get() = result

/** A short description of an answer's body for logs: its text, cut to 200 characters. */
fun describeResponse(result: Any?): String = result?.toString()?.take(200) ?: "no content"
