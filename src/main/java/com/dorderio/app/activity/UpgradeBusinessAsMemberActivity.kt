/*
 * Hosts the upgrade-business-as-member screen and, when finishing, can send the user back to
 * settings first.
 */
package com.dorderio.app.activity

import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.SettingsActivity
import com.dorderio.app.utilities.shouldReturnToSettings
import com.dorderio.core.util.intentFor

class UpgradeBusinessAsMemberActivity : SkippableContainerActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The screen is shown only on first creation, not when the activity is recreated from
        // saved state.
        if (savedInstanceState == null)
            showScreen(Screen.UPGRADE_BUSINESS_AS_MEMBER)
    }

    override fun finish() {
        // Return to the settings screen instead of just closing when required
        if (shouldReturnToSettings())
            // The superclass finish is passed to goBackTo as its block rather than being called
            // directly here.
            goBackTo(intentFor<SettingsActivity>()) {
                super.finish()
            }
        else
            super.finish()
    }
}
