/*
 * Rebuilds items from createPlaceholders on the background dispatcher, then calls refreshViews; a
 * null result changes nothing.
 */
package com.dorderio.core.base.recycler

import com.dorderio.core.util.backgroundDispatcher
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal suspend fun <T> Recycler<T>.refreshItems() {
    withContext(backgroundDispatcher) { createPlaceholders() }?.let { itemsCache ->
        mutex.withLock {
            // Under mutex, so other lockers never see a half-filled list.
            items.clear()
            items.addAll(itemsCache)
        }

        refreshViews()
    }
}
