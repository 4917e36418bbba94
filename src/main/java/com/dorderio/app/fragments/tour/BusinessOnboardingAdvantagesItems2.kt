/*
 * Supplies one onboarding advantage line by inserting the editor title into its formatted string
 * resource.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.utilities.Constants
import com.dorderio.core.base.formattedString
import com.dorderio.menus.R

internal object BusinessOnboardingAdvantagesItems2 : (()->String) {
  override fun invoke() = formattedString(R.string.use_d_custom_marketing_materials, Constants.EDITOR_TITLE)
}
