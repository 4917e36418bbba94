package com.dorderio.core.util

// Log helpers of the template pickers.

/** This object as JSON for a log line. */
fun Any?.toLogString(): String = try { jsonString(this) } catch (e: RuntimeException) { toString() }
