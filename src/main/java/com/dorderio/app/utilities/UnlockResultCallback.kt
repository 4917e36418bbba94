/*
 * Reacts to the unlock outcome: after loading is hidden, success refreshes purchases and failure
 * finishes the toolbar activity.
 */
package com.dorderio.app.utilities

import android.app.Activity

internal class UnlockResultCallback(private val iab: SubscriptionIab) : (Boolean) -> Unit {
    override fun invoke(unlocked: Boolean) {
        iab.hideLoading()

        if (unlocked)
            iab.refreshPurchases()
        else
            iab.toolbarActivity?.finish()
    }
}
