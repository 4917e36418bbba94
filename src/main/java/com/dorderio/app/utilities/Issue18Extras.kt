package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import com.dorderio.app.Dorderio
import com.dorderio.core.util.alertCompat
import com.dorderio.menus.R

// Members the payment and upgrade screens (issue 18) call that no other caller needs.

/** Support contact is off when the server's config says so (support.disabled). */
fun Context.isSupportDisabled(): Boolean = Dorderio.config()?.optJSONObject("support")?.optBoolean("disabled") == true

/** Tells the user the request failed and offers to try again with [action]. */
fun Activity.offerRetry(action: () -> Unit) {
    if (isFinishing) return
    alertCompat(getString(R.string.unfortunately_an_error_has_occurred_please_try_again_etc)) {
        positiveButton(R.string.retry) { action() }
        negativeButton(android.R.string.cancel) { }
    }.show()
}

/** The current workspace's plan has ended and must be upgraded to go on (as the server reported it). */
fun isUpgradeRequired(): Boolean = isSignedIn() && currentCompany()?.json?.optBoolean("upgrade_required") == true

/** While an upgrade is required, leaving an upgrade screen goes to Settings. */
fun Activity.shouldReturnToSettings(): Boolean = isUpgradeRequired()
