package com.dorderio.app.utilities

/**
 * Deferred action that runs checkPurchases on every invocation.
 */
private class CheckPurchasesAction(private val iab: SubscriptionIab) : () -> Unit {
    override fun invoke() = iab.checkPurchases()
}
