/*
 * Dialog callback that runs the app installer on the iab's activity, if present.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface

class FixGoogleServicesListener(private val iab: SubscriptionIab) {
    fun fixGoogleServices(dialog: DialogInterface) {
        iab.activity()?.appInstaller()
    }
}
