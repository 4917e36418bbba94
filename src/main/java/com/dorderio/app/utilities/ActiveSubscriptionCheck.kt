/*
 * Exposes the SubscriptionIab active-subscription check as a Boolean-returning function.
 */
package com.dorderio.app.utilities

private class ActiveSubscriptionCheck(private val iab: SubscriptionIab) : () -> Boolean {
    override fun invoke(): Boolean =
        iab.hasActiveSubscription()
}
