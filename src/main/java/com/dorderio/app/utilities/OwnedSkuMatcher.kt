/*
 * Predicate that accepts a purchase when its p.c() value is among the SubscriptionIab's owned
 * SKUs.
 */
package com.dorderio.app.utilities

import com.android.billingclient.api.Purchase

private class OwnedSkuMatcher(private val iab: SubscriptionIab) : (Purchase) -> Boolean {
    override fun invoke(p: Purchase): Boolean = iab.ownedSkus.contains(p.c())
}
