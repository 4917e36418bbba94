/*
 * Stateless function object that maps a Billing Purchase to its SKU list.
 */
package com.dorderio.app.utilities

import com.android.billingclient.api.Purchase

private object PurchaseSkus : (Purchase) -> ArrayList<String> {
    override fun invoke(p: Purchase) = p.skus
}
