/*
 * Asks the editor web view to compare its history with the current state, passing a helper object
 * and a result callback. From the result it decides whether to offer restoring a version stored
 * for the current page or to load the page version directly. The parsed history version is written
 * to the activity before any page check.
 */
package com.dorderio.app.activity.main

import android.webkit.WebView
import com.dorderio.app.utilities.prefs
import com.dorderio.core.util.parseIntOrNull
import com.dorderio.core.util.runOnUi
import com.dorderio.core.util.Logger
import com.dorderio.menus.R.id as ViewIds
import web.compareHistory

internal class DesignEditorActivityCompareStoredHistoryVersionWithCurrent1(private val activity: DesignEditorActivity) : () -> Unit {

    override fun invoke()
    {
        (activity.findCachedViewById(ViewIds.webView) as WebView?)?.compareHistory(
            "history", "current",
            DesignEditorActivityCompareStoredHistoryVersionWithCurrent11(this)
        ) {
            // The result arrives as text and is trimmed before parsing, so " 7\n" reads as 7.
            // Non-numeric or negative results are logged and end the callback without touching the
            // activity.
            val historyVersion = it.trim().parseIntOrNull()

            if (historyVersion == null || historyVersion < 0) {
                Logger.w("Invalid current history version result: $it")
                return@compareHistory
            }

            activity.historyVersion = historyVersion

            // currentPage is treated as one-based here, so page 1 maps to index 0. An out-of-range
            // value yields null rather than throwing.
            val page = activity.project?.pages?.getOrNull(activity.currentPage - 1)

            // Ignored pages stop here after historyVersion has already been updated, so they get
            // neither a restore prompt nor a page load.
            if (page != null && page.id in activity.ignoredPageIds)
                return@compareHistory

            // -1 stands for no stored version, both when the preference is absent and when there
            // is no page.
            val restoreVersion = page?.let { current ->
                prefs.getInt("prefsKeyLatestVersionStoredForId_${current.id}", -1)
            } ?: -1

            if (restoreVersion > -1)
                Logger.i("Found stored version $restoreVersion")

            // Example: a stored 4 against an editor at 5 gives 4 + 1 >= 5, so the restore is
            // offered on the UI thread for this page.
            if (page == null) {
                Logger.e(Exception("Unable to restore version for project ${activity.project}" +
                        " (ID ${activity.projectId} and ${activity.project?.pages?.size ?: 0} pages)" +
                        " and page ${activity.currentPage}, current page ID not found")
                )
            } else if (restoreVersion > -1 && restoreVersion + 1 >= historyVersion) {
                // The stored version may be newer than the one in the editor, so the user gets to choose
                Logger.i("Offering to restore version $restoreVersion, could be newer than current $historyVersion")
                activity.runOnUi(DesignEditorActivityRestoreHistoryVersion1(activity, page, restoreVersion))
            } else {
                // No version is stored, or the stored version is at least two behind the editor (e.g. stored 3, editor 5),
                // so the page version loads without asking.
                activity.loadPageVersion(page, true)
            }
        }
    }
}
