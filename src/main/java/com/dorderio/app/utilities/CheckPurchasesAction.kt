/*
 * Adapts SubscriptionIab purchase checking into a no-argument callable action.
 */
package com.dorderio.app.utilities

internal class CheckPurchasesAction(private val iab: SubscriptionIab) : () -> Unit {
    override fun invoke() = iab.checkPurchases()
}
