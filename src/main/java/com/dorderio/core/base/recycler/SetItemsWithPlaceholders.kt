/*
 * Fills an empty list with placeholders, hides loadingView, then applies items built by cacheItems
 * on the background dispatcher and updates the layout.
 */
package com.dorderio.core.base.recycler

import androidx.core.view.isVisible
import com.dorderio.core.util.backgroundDispatcher
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal suspend fun <T> Recycler<T>.setItemsWithPlaceholders() {
    // Show placeholders only while there is nothing else to display
    if (!items.isNotEmpty()) {
        // A null result leaves the list empty and skips setEmptyState.
        placeholdersOrNull()?.let { placeholders ->
            mutex.withLock {
                items.clear()
                items.addAll(placeholders)
            }

            setEmptyState(true)
        }
    }

    loadingView?.isVisible = false
    setLoading()

    applyItems(withContext(backgroundDispatcher) { cacheItems() })

    updateLayout()
}
