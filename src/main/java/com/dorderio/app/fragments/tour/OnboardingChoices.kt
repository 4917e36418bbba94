package com.dorderio.app.fragments.tour

import com.dorderio.app.model.OnboardingType
import com.dorderio.core.base.resString
import com.dorderio.menus.R

/** What choosing this onboarding path means, shown under its option. */
val OnboardingType.description: String
    get() = resString(if (this == OnboardingType.BUSINESS) R.string.onboarding_business_description else R.string.onboarding_personal_description)

/** The host the kit's brand calls go to (FirestarterK's env argument). */
fun com.dorderio.app.fragments.library.BrandKitContext.authToken(): String = apiHost()

/** Sets the colour from its "#RRGGBB" text. */
fun brandkit.BrandKitColor.updateColor(rgb: String) = updateColor(android.graphics.Color.parseColor(rgb))
