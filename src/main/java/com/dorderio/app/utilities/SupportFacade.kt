package com.dorderio.app.utilities

import android.app.Activity

/** The support dialogs for the callers that import them as SupportKt (Support.kt's own facade has that name). */
object SupportFacade {
    @JvmStatic fun showContactErrorDialog(activity: Activity, reason: String) = activity.showContactErrorDialog(reason)
}
