/*
 * Applies a newly chosen brand kit context to a BrandAssets screen: it stores the context, records
 * whether it is company-wide, updates the label text and reloads the pages.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.utilities.setUsesCompanyAssets
import com.dorderio.menus.R
import kotlinx.android.synthetic.main.fragment_brand_assets.bContext

class BrandAssetsContextCallback(private val brandAssets: BrandAssets) : (BrandKitContext) -> Unit {
    override fun invoke(context: BrandKitContext) {
        brandAssets.brandKitContext = context
        setUsesCompanyAssets(context.isCompany)

        brandAssets.bContext?.setText(if (context.isCompany) R.string.workspace_assets else R.string.my_assets)
        brandAssets.reloadPages(true, false)
    }
}
