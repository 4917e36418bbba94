/*
 * Supplies an onboarding advantage line about stock images.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.utilities.usesShutterstock
import com.dorderio.core.base.stringOf
import com.dorderio.menus.R

internal object BusinessOnboardingAdvantagesItems3 : (()->String) {
  /**
   * usesShutterstock is checked on every call, so the text follows its current result.
   */
  override fun invoke() = stringOf(if (usesShutterstock()) R.string.access_the_worlds_largest_stock_library else R.string.use_millions_of_stock_images)
}
