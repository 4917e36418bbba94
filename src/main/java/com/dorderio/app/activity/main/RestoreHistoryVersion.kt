/*
 * Runs in an Anko async context: it reads the page's file fully into a string, then hands that
 * string to RestoreHistoryVersionPrompt on the activity's UI thread.
 */
package com.dorderio.app.activity.main

import org.jetbrains.anko.AnkoAsyncContext as AsyncContext
import org.jetbrains.anko.activityUiThread as onActivityUiThread
import java.io.FileInputStream
import com.dorderio.core.util.Logger
import pages.Page
import com.dorderio.core.util.readFully

class RestoreHistoryVersion(val activity: DesignEditorActivity, val page: Page, val version: Int) : Function1<AsyncContext<DesignEditorActivity>, Unit> {
    override fun invoke(context: AsyncContext<DesignEditorActivity>) {
        try {
            val file = page.file
            val svg = FileInputStream(file).readFully()
            context.onActivityUiThread(RestoreHistoryVersionPrompt(outer = this, svg = svg))
        } catch(e: Throwable) {
            // On any read failure, it logs the version, project, project ID and design ID, and no
            // prompt is shown.
            Logger.error(Exception("Unable to restore version $version for project ${activity.project} (ID ${activity.projectId}) and design ${page.designId}", e))
        }
    }
}
