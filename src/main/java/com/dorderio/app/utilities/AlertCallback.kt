/*
 * Shows the given alert with an empty configuration block, then hides the authenticator's progress
 * indicator.
 */
package com.dorderio.app.utilities

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.dorderio.core.util.AlertCompat
import com.dorderio.core.util.alert

class AlertCallback(private val authenticator: SocialNetworkAuthenticator) {
    fun showAlert(alert: AlertCompat<out AlertDialog>) {
        alert.alert { }

        authenticator.setProgressVisibility(View.GONE)
    }
}
