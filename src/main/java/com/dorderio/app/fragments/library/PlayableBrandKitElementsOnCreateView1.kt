package com.dorderio.app.fragments.library

import com.dorderio.app.Dorderio
import com.dorderio.app.utilities.networkClient
import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state, so instances are interchangeable.
 */
internal class PlayableBrandKitElementsOnCreateView1 {
    // Loads with the default arguments of the network client.
    suspend fun invoke(scope: CoroutineScope) {
        // Client is fetched on each call, never stored.
        Dorderio.networkClient().load()
    }
}
