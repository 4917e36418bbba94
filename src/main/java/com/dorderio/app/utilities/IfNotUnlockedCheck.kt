/*
 * Decides after a billing check whether to run the given action or cancel it, by reading
 * subscription state from the iab.
 */
package com.dorderio.app.utilities

import com.dorderio.core.util.Logger

class IfNotUnlockedCheck(private val iab: SubscriptionIab, private val action: () -> Unit) {
    suspend operator fun invoke(success: Boolean) {
        // State is refreshed only on success; on failure the check is treated as locked.
        if (success)
            iab.updateUserState(currentUserState())
        val unlocked = success && iab.isUnlocked

        if (unlocked) {
            when {
                // Even when unlocked, a cancelled subscription, one on hold, or a retaining
                // subscriber with no retention offer still runs the action; the first matching
                // branch wins.
                iab.cancelledSubscriptions().isNotEmpty() -> {
                    Logger.log("${iab.logTag()} check subscription cancelled, executing action")
                    action()
                }
                iab.subscriptionsOnHold().isNotEmpty() -> {
                    Logger.log("${iab.logTag()} check account hold, executing action")
                    action()
                }
                iab.isRetainingSubscriber() && iab.retentionOffer() == null -> {
                    Logger.log("${iab.logTag()} check retaining subscriber, executing action")
                    action()
                }
                else -> {
                    Logger.log("${iab.logTag()} check already unlocked, cancelling action")
                    iab.activity().unlock()
                    iab.onAlreadyUnlocked(true)
                }
            }
        } else if (isOffline(iab.activity())) {
            Logger.log("${iab.logTag()} check no connection, cancelling action")
            iab.onNoConnection()
        } else {
            Logger.log("${iab.logTag()} check locked, executing action")
            action()
        }
    }
}
