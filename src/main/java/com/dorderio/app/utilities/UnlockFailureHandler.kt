/*
 * Reacts to a failed unlock once connectivity is known: when online it shows an alert asking the
 * user to contact the premium address, with buttons set by AlertSetup; when offline it does
 * nothing.
 */
package com.dorderio.app.utilities

import com.dorderio.app.network.ApiResponse
import com.dorderio.app.utilities.test.feedback
import com.dorderio.app.utilities.test.upgrade
import com.dorderio.core.base.getFormattedString
import com.dorderio.core.base.getString
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.setTestKeys
import com.dorderio.menus.R
import org.json.JSONObject

internal class UnlockFailureHandler(
    private val payment: LicensePayment,
    private val joResponse: JSONObject,
    private val joParams: JSONObject,
    private val unlockResult: ApiResponse<Any>
) : (Boolean) -> Unit {
    override fun invoke(isOnline: Boolean) {
        if (isOnline) {
            // setTestKeys gets the retry key for the positive button and the contact key for the
            // neutral one; without an activity the alert argument is null.
            setTestKeys(payment.activity()?.alertCompat(
                getFormattedString(
                    R.string.something_went_wrong_please_contact_s,
                    getString(R.string.premium_at_app_com)
                ),
                callback = AlertSetup(payment, joResponse, joParams, unlockResult)
            ), upgrade.button.retry.key, neutral = feedback.button.contact.key)
        }
    }
}
