/*
 * Refreshes the subscription over the network and notifies the iab only on true.
 */
package com.dorderio.app.utilities

import com.dorderio.app.Dorderio

class RefreshSubscriptionOnCreate(private val iab: SubscriptionIab) {
    suspend operator fun invoke() {
        if (Dorderio.network().refreshSubscription())
            iab.onSubscriptionRefreshed(true)
    }
}
