/*
 * Background task that pings a project's cover image URL and reports the result on the UI thread.
 * The URL is first marked in Project.pendingPings. A successful ping posts
 * PingCoverCompletedWithReady. A failed one posts PingCoverCompletedNotReady only if this task can
 * still remove its own pendingPings entry. A null URL is only logged as an error.
 */
package com.dorderio.app.model

import org.jetbrains.anko.uiThread
import org.jetbrains.anko.AnkoAsyncContext as AsyncContext
import com.dorderio.app.utilities.ping
import kotlin.jvm.internal.Ref
import com.dorderio.core.util.Logger

class PingCoverForProject(private val project: Project, private val imageUrlString: Ref.ObjectRef<String?>) : (AsyncContext<Project>) -> Unit {
    override fun invoke(async: AsyncContext<Project>) {
        imageUrlString.element?.let { Project.pendingPings[it] = true }

        imageUrlString.element.let {
            if (it == null)
                Logger.error(Exception("Can't get the url to ping for project: ${project.encodedId}"))
            else if (async.ping(it, 1, 5f, System.currentTimeMillis()) == true) {
                async.uiThread(PingCoverCompletedWithReady(project, imageUrlString))
            } else {
                if (Project.pendingPings.remove(it) == true)
                    async.uiThread(PingCoverCompletedNotReady(project))
            }
        }
    }
}
