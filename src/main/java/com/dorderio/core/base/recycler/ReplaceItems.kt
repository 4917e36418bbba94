/*
 * Swaps in newItems under the mutex, ending refreshing in the same step, then sets the empty
 * state.
 */
package com.dorderio.core.base.recycler

import com.dorderio.core.base.dpToPx
import kotlinx.coroutines.sync.withLock

internal suspend fun <T> Recycler<T>.replaceItems(newItems: Collection<T>) {
    mutex.withLock {
        setRefreshing(false)
        items.clear()
        items.addAll(newItems)
    }

    setEmptyState(true)

    // -1 means none pending; during animation the position is kept for a later call.
    if (pendingPosition > -1 && !isAnimating) {
        notifyItemChanged(pendingPosition, dpToPx(16))

        pendingPosition = -1
    }
}
