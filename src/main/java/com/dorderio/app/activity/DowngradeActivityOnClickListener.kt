/*
 * Handles a click on the downgrade screen: it either closes the activity, or shows progress and
 * checks purchases for Products.ALL, then reacts to the callback's error by offering a retry or,
 * optionally, a support dialog.
 */
package com.dorderio.app.activity

import android.view.View
import billing.isRetryable
import com.dorderio.app.utilities.BillingHelper
import com.dorderio.app.utilities.isSupportDisabled
import com.dorderio.app.utilities.offerRetry
import com.dorderio.app.utilities.showContactErrorDialog
import com.dorderio.core.util.hideProgress
import com.dorderio.core.util.prepareForProgress
import com.dorderio.menus.R
import store.Products

class DowngradeActivityOnClickListener(private val activity: DowngradeActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        // When finishOnAction is set, the click only finishes the activity and no purchase check
        // runs.
        if (activity.finishOnAction) {
            activity.finish()
        } else {
            activity.prepareForProgress()
            activity.showProgress(R.string.checking_for_existing_purchases, R.string.loading)
            val billingHelper = BillingHelper()
            activity.run {
                billingHelper.checkPurchases(this, Products.ALL) { error ->
                    if (isRetryEnabled() && error.isRetryable) {
                        // The same helper is handed to the retry action, so on this path it is not
                        // disposed and progress stays visible.
                        offerRetry(action = DowngradeActivityRetry(billingHelper))
                    } else {
                        // A retryable error with retry disabled skips the dialog; for error code 3
                        // the dialog gets the tag keep_subscription_3.
                        if (!error.isRetryable && shouldOfferSupport() && !activity.isSupportDisabled())
                            showContactErrorDialog("keep_subscription_${error.code}")

                        billingHelper.dispose()

                        activity.hideProgress()
                    }
                }
            }
        }
    }
}
