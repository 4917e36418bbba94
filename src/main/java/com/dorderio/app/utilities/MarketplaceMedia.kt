package com.dorderio.app.utilities

import android.app.Activity
import androidx.fragment.app.Fragment
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Asset
import com.dorderio.app.model.Event
import com.dorderio.core.util.alertCompat
import com.dorderio.menus.R
import org.json.JSONObject

/** Offline: the picker says so (a dialog asking to check the connection). */
fun showNoConnectionError(fragment: Fragment) {
    fragment.activity?.alertCompat(fragment.getString(R.string.please_check_your_internet_connection_and_try_again))?.show()
}

/** A paid job a free plan can't do: the upgrade screen, naming [reason] ([force]: also when shown before). */
fun showUpgrade(activity: Activity?, reason: String, force: Boolean = false) = openUpgradeScreen(activity, reason)

/**
 * Buys a marketplace medium ([joPurchase] as its search returned it) like an element
 * ([purchaseElement]); [cb] gets the assets now owned (one per license), or null when not bought.
 */
fun processPurchase(activity: Activity, joPurchase: JSONObject?, contentType: String?, brandKitContext: BrandKitContext?,
                    assetType: BrandKitAssetType, cb: (List<Asset>?) -> Unit) =
    activity.purchaseElement(joPurchase, contentType, brandKitContext, assetType) { ids ->
        cb(ids?.map { id -> Asset(assetType.name).apply { name = id } })
    }

/** Takes bought [assets] as owned (their licenses) and hands them to the library (cmdBrandKitAssetsAdded); then [then]. */
fun addPurchasedAssets(fragment: Fragment, assets: List<Asset>, then: () -> Unit) =
    checkLicenses(assets.mapNotNull { it.name }) {
        Event("cmdBrandKitAssetsAdded", data = assets).post(0L)
        then()
    }
