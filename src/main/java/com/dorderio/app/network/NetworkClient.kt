package com.dorderio.app.network

import android.content.Context
import com.dorderio.app.utilities.storeUserState
import com.dorderio.app.utilities.withConfig
import config.ApiEndpoint
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import org.json.JSONObject

/**
 * Loads what the app reads from the server: its configuration (Dorderio.config, through
 * withConfig) and the user's plan and credits.
 */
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

    /** Reads the user's plan and credits from the server again; true when they came. */
    suspend fun refreshSubscription(): Boolean = suspendCancellableCoroutine { continuation ->
        FirestarterK<JSONObject>(context, "business/users/me", env = ApiEndpoint.apiUrl()) { response ->
            response.result?.let { storeUserState(it) }
            if (continuation.isActive) continuation.resume(response.result != null)
        }
    }
}
