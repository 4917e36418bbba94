package com.dorderio.app.utilities

import android.view.View
import com.dorderio.app.model.Asset
import com.dorderio.core.activity.ToolbarActivity
import org.json.JSONObject

/**
 * A checkout of stock-media licences (the licence cart screens). The screen pays, the server
 * licenses; what the unlock and failure handlers of this package call is declared here.
 */
interface LicensePayment {
    fun activity(): ToolbarActivity?

    /** The company role that holds the licences once they are bought. */
    fun requiredRole(): String

    fun setTotalPrice(price: Double)

    /** The server answered the payment: license what was paid for. */
    fun onPaid(joResponse: JSONObject, joParams: JSONObject)

    fun unlockLicenses(assetsByLicenseId: Map<String, Set<Asset>>, assets: List<Asset>, joParams: JSONObject)

    fun onLicensed()

    fun refreshLicenses()

    fun finishPayment(success: Boolean)

    fun showProgress(show: Boolean)

    fun progressView(): View?
}
