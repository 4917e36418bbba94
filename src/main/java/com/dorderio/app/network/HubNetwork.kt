package com.dorderio.app.network

/** [text] shortened for a log line (its first 500 characters). */
fun trimForLog(text: String?): String = text.orEmpty().let { if (it.length > 500) it.take(500) + "…" else it }
