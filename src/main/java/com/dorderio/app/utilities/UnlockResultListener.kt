/*
 * Callback for an unlock API response: it first marks the purchase processed, then either passes
 * both responses to iab.handleUnlockResult along with a PurchaseCompletion for later, or shows the
 * unlock-failed dialog.
 */
package com.dorderio.app.utilities

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.network.ApiResponse

/**
 * apiResponse is captured at construction, while unlockResult arrives with invoke, and
 * handleUnlockResult receives both.
 */
internal class UnlockResultListener(
    private val iab: SubscriptionIab,
    private val purchase: Purchase,
    private val wasSignedIn: Boolean,
    private val productDetails: SkuDetails?,
    private val justPurchased: Boolean,
    private val apiResponse: ApiResponse<*>,
    private val cancelled: Boolean,
    private val isSubscription: Boolean,
    private val foreignPurchases: List<Purchase?>?
) : (ApiResponse<*>) -> Unit {
    override fun invoke(unlockResult: ApiResponse<*>) {
        // Runs for every response, before either branch.
        iab.onPurchaseProcessed(purchase)

        // wasSignedIn is checked first, so isSignedIn() is called only when it is false.
        if (wasSignedIn || isSignedIn()) {
            iab.handleUnlockResult(
                purchase,
                productDetails,
                justPurchased,
                apiResponse,
                unlockResult,
                PurchaseCompletion(
                    iab,
                    purchase,
                    productDetails,
                    cancelled,
                    justPurchased,
                    isSubscription,
                    foreignPurchases
                )
            )
        } else {
            // Not signed in: show the unlock dialog and leave once it is shown
            iab.activity()?.run {
                // onLeave runs only if activity() is non-null and showUnlockFailedDialog returns
                // non-null; otherwise the listener does nothing further.
                showUnlockFailedDialog(
                    purchase,
                    iab.reason(),
                    UnlockResultHandler(iab, purchase)
                )
            }?.let { dialog ->
                iab.onLeave()
            }
        }
    }
}
