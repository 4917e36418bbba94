/*
 * Handles the server's answer to a purchase validation request and moves the SubscriptionIab to
 * its next state. Each call first records the response code and message on the iab. It then splits
 * on failure (a null response or a code of 300 or above) versus success. Failures clear the
 * subscription state and go to screen deferral, conflict handling, permanent invalidation or a
 * retry-capable error path. Successes can mark the purchase as pending, then branch into
 * foreign-purchase handling, reloading after a cancelled order, or completion followed by the
 * unlock flow.
 */
package com.dorderio.app.utilities

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.Reporter
import com.dorderio.app.network.ApiResponse
import com.dorderio.core.base.loadStringSet
import com.dorderio.core.base.prefs
import com.dorderio.core.base.storeBoolean
import com.dorderio.core.base.storeStringSet
import com.dorderio.core.util.Logger

/**
 * The flags cancelled, justPurchased and isSubscription pick the branch taken. foreignPurchases
 * holds a batch, and the remainder of that batch is passed on after this purchase succeeds.
 */
internal class PurchaseValidationHandler(
    private val iab: SubscriptionIab,
    private val cancelled: Boolean,
    private val purchase: Purchase,
    private val foreignPurchases: List<Purchase>?,
    private val productDetails: SkuDetails?,
    private val isSubscription: Boolean,
    private val justPurchased: Boolean,
    private val wasSignedIn: Boolean
) : (ApiResponse<*>?) -> Unit {

    override fun invoke(response: ApiResponse<*>?) = onValidationResult(response)


    private fun onValidationResult(response: ApiResponse<*>?) {
        // A null response is recorded as code 0 with a null message.
        iab.responseCode = response?.code ?: 0
        iab.responseMessage = response?.message
        iab.validating = true

        // For example, 409 and 500 enter this failure branch, while 200 and 150 take the success
        // branch.
        if (response == null || response.code >= 300) {
            if (response?.code == 402)
                Logger.warning("${iab.logTag()} purchase expired")

            iab.updateSubscriptionState(false, productDetails)

            // A null response never sets a retry purchase. For a cancelled order, 404 leaves
            // retryPurchase as it was, while 409 sets it.
            if (response != null && (!cancelled || response.code == 409))   // A cancelled order is only kept for retry on a conflict
                iab.retryPurchase = purchase

            val screen = iab.currentScreen

            // Only an explicitly hidden screen defers here. A null screen falls through to the
            // later branches.
            if (screen?.screenVisible == false) {
                Logger.info("${iab.logTag()} purchase failed and screen is not yet visible")
                iab.toolbarActivity.whenScreenVisible(ScreenHiddenCallback)
            } else if (isSubscription && response?.code == 409) {
                Logger.info("${iab.logTag()} purchase conflict")
                iab.handlePurchaseConflict(purchase)

                if (justPurchased) {
                    val preferences = usagePrefs()
                    // Adds this order id to the stored set of foreign order ids, and adding an id
                    // that is already present leaves the set unchanged.
                    preferences.storeStringSet("prefsKeyForeignOrderIds", preferences.loadStringSet("prefsKeyForeignOrderIds") + purchase.orderIdOf)
                }
            } else {
                // Only a 400 for a purchase that was not just made counts as permanently invalid.
                // A fresh 400 goes to the error path with a retry callback.
                if (!justPurchased && response?.code == 400) {
                    Logger.info("${iab.logTag()} old purchase bad request, permanently disabling purchase device wide")
                    iab.ownedPurchases?.remove(purchase)
                    // Recording the order id in the invalid set and clearing retryPurchase keep
                    // this purchase from being retried.
                    prefs().storeStringSet("prefsKeyInvalidOrderIds", prefs().loadStringSet("prefsKeyInvalidOrderIds") + purchase.orderIdOf)

                    iab.retryPurchase = null
                } else {
                    iab.handlePurchaseError(purchase, productDetails, justPurchased, response, null, retry = PurchaseRetryCallback(iab, purchase, productDetails, cancelled, justPurchased, isSubscription, foreignPurchases))
                }
            }
        } else {
            if (!cancelled && iab.canAcknowledge)
                iab.pendingPurchase = purchase

            // Codes from 200 to 299 are logged as successful, and codes below 200 are logged as
            // guest mode. Both continue through the same steps below.
            if (response.code < 200) {
                Logger.info("${iab.logTag()} purchase validation skipped, user in guest mode")
            } else {
                Reporter.log("${iab.logTag()} purchase validation successful", if (cancelled) ", but order was cancelled" else "")
            }

            iab.retryPurchase = null

            // On success a foreign purchase becomes owned and stops being pending, and the rest of
            // the batch without it is handled next.
            if (foreignPurchases?.contains(purchase) == true) {
                iab.pendingPurchase = null
                iab.ownedPurchases?.add(purchase)
                iab.handleForeignPurchases(purchases = foreignPurchases - purchase)
            } else if (cancelled) {
                iab.updateSubscriptionState(false, productDetails)

                // The reload happens only when no pending purchase state exists.
                if (iab.pendingPurchaseState == null)
                    iab.reloadPurchases()
            } else {
                prefs().storeBoolean("prefsKeyMadePurchase", true)

                iab.toolbarActivity?.complete(skipPayMode = true)
                iab.onPurchaseComplete(purchase, productDetails)

                // The unlock callbacks receive the response and all the flags so that later steps
                // can act on them.
                iab.toolbarActivity.handleUnlockFlow(
                    whenDone = PurchaseSuccessCallback(iab),
                    handleUnlock = PurchaseUnlockCallback(iab, purchase, wasSignedIn, productDetails, justPurchased, response, cancelled, isSubscription, foreignPurchases),
                    handleError = PurchaseErrorCallback(iab, purchase)
                )
            }
        }
    }
}
