/*
 * Holds the inputs for a license unlock and passes them unchanged to LicensePayment.unlockLicenses
 * when invoked.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Asset
import org.json.JSONObject

internal class AssetsReportAction(
    private val payment: LicensePayment,
    private val assetsByLicenseId: Map<String, Set<Asset>>,
    private val assets: List<Asset>,
    private val joParams: JSONObject
) : () -> Unit {
    override fun invoke() {
        payment.unlockLicenses(assetsByLicenseId, assets, joParams)
    }
}
