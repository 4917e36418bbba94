package com.dorderio.app.activity.main

/** What Hilt generates for SettingsActivity: the component injects the activity (nothing is injected). */
interface SettingsActivityComponent {
    fun inject(activity: SettingsActivity)
}

/** The name a language is shown by (its label, in its own language). */
val com.dorderio.app.model.Language.displayName: String get() = label

/** Whether the request got an HTTP answer from the server (failures without one carry a synthetic code). */
val com.dorderio.app.network.ApiResponse<*>.reachedServer: Boolean get() = status in 100..599

/** Whether the screen is a tablet's (at least 600dp at its narrowest). */
fun android.content.Context.isTablet(): Boolean = resources.configuration.smallestScreenWidthDp >= 600
