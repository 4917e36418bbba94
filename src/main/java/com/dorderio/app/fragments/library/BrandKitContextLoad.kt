package com.dorderio.app.fragments.library

import android.content.Context
import com.dorderio.core.activity.ToolbarActivity

/**
 * Loads the kit's [assetType] list as [BrandKitContext.load] does; with [showProgress] the
 * activity shows its progress until the list is in.
 */
fun BrandKitContext.load(
    assetType: BrandKitAssetType = BrandKitAssetType.FONT,
    activity: Context?,
    callback: (Boolean) -> Unit,
    showProgress: Boolean
) {
    val toolbarActivity = if (showProgress) activity as? ToolbarActivity else null
    toolbarActivity?.showProgress()
    load(assetType, activity) { success ->
        toolbarActivity?.hideProgress()
        callback(success)
    }
}
