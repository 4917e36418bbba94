package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.app.model.Asset
import com.dorderio.app.model.Event

/** Hands licensed [assets] to the screen that placed them (the editor lays them out in place of the previews). */
fun Activity.layoutElements(assets: List<Asset>) {
    if (assets.isNotEmpty()) Event("cmdLayoutElements", data = assets).post(0)
}

/** Uses the licensed [assets] in [activity]'s design. */
fun useLicensedAssets(activity: Activity, assets: List<Asset>) = activity.layoutElements(assets)
