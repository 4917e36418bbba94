package com.dorderio.app.utilities

import com.dorderio.app.Dorderio
import com.dorderio.app.network.FirestarterK
import com.dorderio.core.base.appContext
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import kotlin.coroutines.resume

/** The app's own calls for its state: the user (with plan and credits) and the configuration. */
object AppNetwork {
    private suspend fun get(endpoint: String): JSONObject? = suspendCancellableCoroutine { cont ->
        val context = appContext ?: return@suspendCancellableCoroutine cont.resume(null)
        FirestarterK<JSONObject>(context, endpoint, callback = { r -> if (cont.isActive) cont.resume(if (r.success) r.result else null) })
    }

    /** Re-reads the user's plan from the server; true when the server answered. */
    suspend fun refreshSubscription(): Boolean {
        val user = get("business/users/me") ?: return false
        storeUserState(user)
        return true
    }

    /** Fetches the server configuration; true when it arrived. */
    suspend fun fetchConfig(): Boolean {
        Dorderio.config = get("config") ?: return false
        return true
    }

    suspend fun load() = fetchConfig()
}

fun Dorderio.Companion.network() = AppNetwork
fun Dorderio.Companion.networkClient() = AppNetwork
