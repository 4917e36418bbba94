/*
 * Discard handler: it logs the version, pauses the editor on the page with a snackbar allowed, and
 * deletes the page's file. It then removes the latest-version preference stored for that design.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import com.dorderio.app.utilities.getUsagePrefs
import com.dorderio.core.base.removePref
import com.dorderio.core.util.Logger

class RestoreHistoryVersionDiscardAction(private val outer: RestoreHistoryVersionAlert) : Function1<DialogInterface, Unit> {
    override fun invoke(it: DialogInterface) {
        Logger.info("User requested to discard version ${outer.outer.outer.version}")
        // outer.outer.outer is the RestoreHistoryVersion that holds page and version.
        with (outer.outer.outer) {
            activity.pauseEditor(page, allowSnackbar = true)
            page.file.delete()
            getUsagePrefs().removePref("prefsKeyLatestVersionStoredForId_${page.designId}")
        }
    }
}
