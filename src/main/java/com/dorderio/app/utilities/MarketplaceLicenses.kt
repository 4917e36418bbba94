package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Asset
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.network.FirestarterK
import org.json.JSONArray
import org.json.JSONObject

/** A message as error reports keep it: at most 1000 characters. */
fun String.toErrorString(): String = take(1000)

/**
 * Buys the license of a marketplace element ([jsonData] as the search returned it) with the
 * company's credits or price code; [cb] gets the license ids now owned, or null when it was not bought.
 */
fun Activity.purchaseElement(jsonData: JSONObject?, mediaContentType: String?, brandKitContext: BrandKitContext?,
                             assetType: BrandKitAssetType, cb: (List<String>?) -> Unit) {
    val body = JSONObject().put("item", jsonData).put("type", mediaContentType).put("asset_type", assetType.segment)
        .put("brand_kit", brandKitContext?.name)
    FirestarterK<Any?>(this, "business/marketplace/purchase", body = body.toJsonBody()) { response ->
        val ids = (response.body as? JSONArray)?.let { ja -> (0 until ja.length()).map { ja.getString(it) } }
        cb(ids?.takeIf { response.code < 300 })
    }
}

/**
 * Takes [licenses] as owned: the cached marketplace items under them need no buying any more (they
 * count as included and drop their purchase data). Then runs [then].
 */
fun checkLicenses(licenses: List<String>, then: () -> Unit) {
    Cache.ownedLicenses += licenses
    (Cache.elementCache.values + Cache.mediaCache.values).flatten().filter { it.licenseId in licenses }.forEach {
        it.includedInSubscription = true
        it.purchaseJson = null
    }
    Event("cmdNotifyOwnedLicensesChanged").post(0L)
    then()
}

/**
 * The library (a DrawerActivity) takes an owned brand-kit [asset] where it is: its screens hear
 * cmdBrandKitElementSelected, so here the keyboard of the search goes away.
 */
fun Activity.selectAsset(asset: Asset?, folderId: Long?) {
    val focus = currentFocus ?: return
    if (asset != null) (getSystemService(Activity.INPUT_METHOD_SERVICE) as? android.view.inputmethod.InputMethodManager)
        ?.hideSoftInputFromWindow(focus.windowToken, 0)
}
