package com.dorderio.app.fragments.library

import android.view.View
import com.dorderio.core.view.OptionsMenu
import com.dorderio.menus.R

/**
 * The context button of the brand assets hub: a menu to switch between the user's own assets and
 * the workspace's. Choosing the other one reloads the pages in that context.
 */
class BrandAssetsOnClickListener(private val brandAssets: BrandAssets) : View.OnClickListener {
    override fun onClick(v: View) {
        val activity = brandAssets.activity ?: return
        OptionsMenu(activity, v).apply {
            fill(MY_ASSETS to R.string.my_assets, WORKSPACE_ASSETS to R.string.workspace_assets)
            setOnMenuItemClickListener { item ->
                val company = item.itemId == WORKSPACE_ASSETS
                if (company != brandAssets.brandKitContext.isCompany)
                    BrandAssetsContextCallback(brandAssets)(if (company) BrandKitContext.MANAGE_COMPANY_ASSETS else BrandKitContext.MANAGE_USER_ASSETS)
                true
            }
            show()
        }
    }

    companion object {
        const val MY_ASSETS = 1
        const val WORKSPACE_ASSETS = 2
    }
}
