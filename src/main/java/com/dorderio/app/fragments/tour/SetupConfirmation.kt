package com.dorderio.app.fragments.tour

import androidx.appcompat.app.AlertDialog
import com.dorderio.app.DialogScreen
import com.dorderio.app.utilities.finishSetup
import com.dorderio.menus.R
import setup.AccountSetupBase2

/**
 * The set-up step after the business answers are saved (DialogScreen.SETUP_CONFIRMATION): Next
 * goes on to the brand colours, Later ends the set-up on the main screen.
 */
class SetupConfirmation : AccountSetupBase2() {
    override val screen = DialogScreen.SETUP_CONFIRMATION
    override val screenId = 2

    override fun initButtons(db: AlertDialog.Builder) {
        db.setTitle(R.string.your_account_is_set_up)
        db.setMessage(R.string.personalize_templates_with_your_brand_colours)
        db.setPositiveButton(R.string.next) { _, _ -> goToScreen(DialogScreen.SETUP_PLACEHOLDERS_COLORS) }
        db.setNegativeButton(R.string.later) { _, _ -> lifecycleActivity?.finishSetup() }
    }
}
