/*
 * Background task that marks a page image URL in Project.pendingPings and blocks on
 * project.waitForImage. On success it posts PingPageCompletedWithReady on the UI thread. Otherwise
 * it posts PingPageCompletedNotReady, but only if it still finds the entry to remove.
 */
package com.dorderio.app.model

import android.content.Context
import org.jetbrains.anko.uiThread
import org.jetbrains.anko.AnkoAsyncContext as AsyncContext
import kotlin.jvm.internal.Ref
import pages.Page

class PingPageForProject(private val project: Project, private val url: String, private val context: Ref.ObjectRef<Context?>, private val projectPage: Page, private val page: Int) : (AsyncContext<Project>) -> Unit {
    override fun invoke(async: AsyncContext<Project>) {
        Project.pendingPings[url] = true

        // The context is taken once and released so that it is not held on to
        if (project.waitForImage(context.element!!.also { context.element = null }, projectPage, url, page, 1))
            async.uiThread(PingPageCompletedWithReady(url, projectPage))
        else {
            if (Project.pendingPings.remove(url) == true)
                async.uiThread(PingPageCompletedNotReady(projectPage))
        }
    }
}
