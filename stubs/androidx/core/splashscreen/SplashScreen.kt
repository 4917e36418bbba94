// Stand-in for androidx.core (core-splashscreen SplashScreen.installSplashScreen): the platform shows the
// splash screen itself (API 31+); installing switches the activity to its theme's postSplashScreenTheme, if set.
package androidx.core.splashscreen

import android.app.Activity
import android.util.TypedValue

class SplashScreen private constructor(private val activity: Activity) {
    private fun install() {
        val attr = activity.resources.getIdentifier("postSplashScreenTheme", "attr", activity.packageName)
        val value = TypedValue()
        if (attr != 0 && activity.theme.resolveAttribute(attr, value, true) && value.resourceId != 0)
            activity.setTheme(value.resourceId)
    }

    companion object {
        fun Activity.installSplashScreen(): SplashScreen = SplashScreen(this).also { it.install() }
    }
}
