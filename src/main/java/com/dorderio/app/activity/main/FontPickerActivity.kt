package com.dorderio.app.activity.main

import android.os.Bundle
import com.dorderio.app.fragments.library.BrandKit
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.menus.R

/**
 * Picks a font of the brand kit: the kit's font list (BrandKit) in the editor's context, so a
 * chosen font is sent as cmdBrandKitElementSelected to the screen that opened this one.
 */
class FontPickerActivity : ContainerActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.brand_kit)

        if (savedInstanceState == null) {
            val context = if (BrandKitContext.current().isCompany) BrandKitContext.EDITOR_COMPANY_ASSETS else BrandKitContext.EDITOR_USER_ASSETS
            showFragment(BrandKit().apply {
                arguments = Bundle().apply { putInt("argBrandKitContext", intent.getIntExtra("argBrandKitContext", context.ordinal)) }
            })
        }
    }
}
