/*
 * Handles the server reply to saving a print address: a status below 300 is parsed and passed to
 * the activity, and otherwise the progress indicator is hidden and a connection error or a logged
 * contact-error dialog is shown.
 */
package com.dorderio.app.activity.main

import android.view.View
import com.dorderio.app.network.AnyApiResponse as ApiResponse
import com.dorderio.app.network.isConnectionError
import com.dorderio.app.utilities.showConnectionError
import com.dorderio.app.utilities.showContactErrorDialog
import com.dorderio.core.util.fromJson
import json.JsonConverter
import com.dorderio.core.util.Logger
import printing.Address
import org.json.JSONObject

class OrderPrintAddressUpdateCallback(
    private val activity: OrderPrintAddressActivity,
    private val formattedAddress: String,
    private val continueWithOrder: Boolean,
    private val address: Address
) : (ApiResponse) -> Unit {
    override fun invoke(response: ApiResponse) {
        // Only successful status codes carry the saved address
        val receivedAddress = if (response.status < 300)
            // The result is turned into text first, so the parser always gets a string; status 201
            // is parsed, and 300 or above skips parsing.
            fromJson("${response.result}", JsonConverter())
        else null

        if (receivedAddress != null) {
            activity.onAddressUpdated(receivedAddress, formattedAddress, continueWithOrder)
        } else {
            if (isConnectionError(response.status)) {
                activity.setProgressVisibility(View.GONE)
                activity.showConnectionError()
            } else {
                activity.setProgressVisibility(View.GONE)
                // The dialog message uses the status when result is null and says update or
                // creation by whether the address has an id, e.g. status 500 with no body gives
                // "500 for address creation".
                Logger.log("${response.status} for address ${address.describe()}")

                (response.result as JSONObject?).let { json ->
                    activity.showContactErrorDialog(
                        errorReport = "print_address_${response.status}",
                        exception = Exception("${json ?: response.status} for address ${if (address.id() != null) "update" else "creation"}")
                    )
                }
            }
        }
    }
}
