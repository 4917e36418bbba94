package com.dorderio.app.utilities

import android.app.Activity

// The workspace plan check of the upgrade screens.

/** The current workspace's plan has ended and must be upgraded to go on (as the server reported it). */
fun isUpgradeRequired(): Boolean = isSignedIn() && currentCompany()?.json?.optBoolean("upgrade_required") == true

/** While an upgrade is required, leaving an upgrade screen goes to Settings. */
fun Activity.shouldReturnToSettings(): Boolean = isUpgradeRequired()
