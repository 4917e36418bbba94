/*
 * Adapts SubscriptionIab purchase refreshing into a no-argument callable action.
 */
package com.dorderio.app.utilities

internal class RefreshPurchasesAction(private val iab: SubscriptionIab) : () -> Unit {
    override fun invoke() =
        iab.refreshPurchases()
}
