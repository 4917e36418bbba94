/*
 * Supplies the stock-media advantage line. The Shutterstock variant fills in an image count and
 * the videos title, and the other variant is a fixed string.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.utilities.Constants
import com.dorderio.app.utilities.stockImageMillions
import com.dorderio.app.utilities.usesShutterstock
import com.dorderio.core.base.formattedString
import com.dorderio.core.base.stringOf
import com.dorderio.menus.R

internal object BusinessOnboardingAdvantagesItems4 : (()->String) {
  override fun invoke(): String {
    return if (usesShutterstock()) {
      val mediaAccessValue = stockImageMillions(true)
      // Math.max keeps the shown count at 1 or more, so a value of 0 from stockImageMillions
      // appears as 1.
      formattedString(R.string.unlock_unlimited_access_to_d1_million_shutterstock_images_and_d2_million_videos_etc, Math.max(1, mediaAccessValue), Constants.VIDEOS_TITLE)
    } else
      stringOf(R.string.unlimited_access_to_millions_of_professional_partner_stock_images)
  }
}
