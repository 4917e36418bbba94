package com.dorderio.app.activity.main

import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.ScreenType
import com.dorderio.core.fragment.DialogScreenFragment

/** Shows the dialog screen [screen] over this activity (SettingsActivity's pickers). */
fun ToolbarActivity.showDialogScreen(screen: ScreenType): DialogScreenFragment? = showDialog(screen)

/** What Hilt generates for SettingsActivity: the component injects the activity (nothing is injected). */
interface SettingsActivityComponent {
    fun inject(activity: SettingsActivity)
}

/** The name a language is shown by (its label, in its own language). */
val com.dorderio.app.model.Language.displayName: String get() = label

/** Whether the request got an HTTP answer from the server (failures without one carry a synthetic code). */
val com.dorderio.app.network.ApiResponse<*>.reachedServer: Boolean get() = status in 100..599
