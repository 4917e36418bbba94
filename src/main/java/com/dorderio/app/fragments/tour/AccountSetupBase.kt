package com.dorderio.app.fragments.tour

import androidx.fragment.app.Fragment
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.prefs

/**
 * The host of the account set-up (AccountSetupActivity): it shows the set-up's screens and
 * dialogs, and records when the set-up is finished (or skipped).
 */
interface AccountSetupBase {
    val fragment: Fragment?
    val toolbarActivity: ToolbarActivity?
    var isBackEnabled: Boolean

    fun showDialog(dlg: DialogScreen, arg: Boolean) {
        toolbarActivity?.showDialog(dlg, arg)
    }

    /** Shows [screen] in the container; [arg] keeps the previous one on the back stack. */
    fun showScreen(screen: Screen, arg: Boolean) {
        toolbarActivity?.showScreen(screen, addToBackStack = arg)
    }

    fun openScreen(screen: Screen) = showScreen(screen, false)

    /** The set-up is done: it is not offered again, and the open screens are told. */
    fun onSetupFinished() {
        prefs().edit().putBoolean("prefsKeyAccountSetupFinished", true).apply()
        com.dorderio.app.utilities.usagePrefs.edit().remove("prefsKeyNew").apply()
        Event("cmdAccountSetupFinished").post()
    }

    /** The screens' back stack changed. */
    fun onBackStackChanged() {}
}
