package logging

import com.dorderio.core.base.isFlagSet
import com.dorderio.core.base.prefs

/** Whether the user opted out of sharing usage data (and project data with support). */
fun isOptedOut(): Boolean = prefs().isFlagSet("prefsKeyOptedOut")
