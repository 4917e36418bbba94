/*
 * Logs the URL, then sends an imageReady=true cmdOnTheFlyJpegIsNowThere event with the held page's
 * project and page ids; the Project argument is unused.
 */
package com.dorderio.app.model

import com.dorderio.core.util.Logger
import pages.Page

class PingPageCompletedWithReady(private val url: String, private val projectPage: Page) : (Project) -> Unit {
    override fun invoke(it: Project) {
        Logger.debug("IMAGE IS NOW READY AFTER PING $url")

        Event(
                "cmdOnTheFlyJpegIsNowThere",
                projectPage.projectId,
                imageReady = true,
                pageId = projectPage.id
        ).send(0L)
    }
}
