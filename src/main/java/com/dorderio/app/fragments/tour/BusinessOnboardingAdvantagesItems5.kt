/*
 * Supplies the team invitation advantage line from a plurals resource.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.utilities.Constants
import com.dorderio.core.base.quantityString
import com.dorderio.menus.R

internal object BusinessOnboardingAdvantagesItems5 : (()->String) {
  /**
   * TEAM_MEMBERS is passed as the quantity for the plural lookup.
   */
  override fun invoke() = quantityString(R.plurals.p_invite_d_team_members_and_collaborate, Constants.TEAM_MEMBERS)
}
