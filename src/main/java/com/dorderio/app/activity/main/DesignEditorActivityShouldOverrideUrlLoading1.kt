/*
 * Handles the answer to whether leaving the editor for a URL is allowed: true marks the activity
 * busy and leaving, then opens the URL on the UI thread; false shows an error and cancels the
 * navigation.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.UtilsKt
import com.dorderio.core.base.UiKt

private class DesignEditorActivityShouldOverrideUrlLoading1(
    private val activity: DesignEditorActivity,
    private val passedInUrl: String
) : Function1<Boolean, Unit> {
    override fun invoke(unlimited: Boolean) {
        if (unlimited) {
            activity.setBusy(true)
            activity.leavingEditor = true
            UiKt.runOnUi {
                activity.openUrl(passedInUrl)
            }
        } else {
            UtilsKt.showErrorMessage(activity)
            activity.cancelNavigation()
        }
    }
}
