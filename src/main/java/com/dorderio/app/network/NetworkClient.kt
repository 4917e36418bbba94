package com.dorderio.app.network

import android.content.Context
import com.dorderio.app.utilities.withConfig
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/** Loads what the app reads from the server at start: its configuration (Dorderio.config, through withConfig). */
class NetworkClient(private val context: Context) {
    /** Fetches the configuration; true when it came. */
    suspend fun fetchConfig(): Boolean = suspendCancellableCoroutine { continuation ->
        context.withConfig { response ->
            if (continuation.isActive) continuation.resume(response.result != null)
        }
    }

    suspend fun load() {
        fetchConfig()
    }
}
