@file:JvmMultifileClass
@file:JvmName("UtilsKt")

package com.dorderio.app.utilities

import android.app.Activity
import android.content.Intent

/**
 * Opens the plan upgrade for [reason] with request 1122, whose result UnlockSchedulerActivity
 * hands back to its caller. Java calls it in the default-argument form (the last value is the mask).
 */
fun startUpgrade(activity: Activity, reason: String, purchaseFlow: Boolean, licenseFlow: Boolean, mask: Int) {
    activity.startActivityForResult(Intent().setClassName(activity, "com.dorderio.app.activity.UpgradeOfferActivity")
        .putExtra("reason", reason).putExtra("purchaseFlow", purchaseFlow).putExtra("licenseFlow", licenseFlow), 1122)
}
