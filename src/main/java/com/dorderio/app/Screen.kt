package com.dorderio.app

import com.dorderio.app.fragments.settings.HelpCenter
import com.dorderio.app.fragments.settings.OpenSourceLicenses
import com.dorderio.core.base.ScreenType
import com.dorderio.core.fragment.ScreenFragment

/** The app's screens: each creates its fragment. One entry per line; add yours in its place. */
enum class Screen(private val factory: () -> ScreenFragment) : ScreenType {
    HELP_CENTER({ HelpCenter() }),
    OPEN_SOURCE_LICENSES({ OpenSourceLicenses() }),
    UPGRADE_BUSINESS_AS_MEMBER({ com.dorderio.app.fragments.UpgradeBusinessAsMember() }),
    ;

    override fun create(): ScreenFragment = factory()
}
