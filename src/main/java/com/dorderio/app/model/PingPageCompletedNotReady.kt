/*
 * Sends an imageReady=false cmdOnTheFlyJpegIsNowThere event carrying the held page's project id
 * and page id.
 */
package com.dorderio.app.model

import pages.Page

class PingPageCompletedNotReady(private val projectPage: Page) : (Project) -> Unit {
    override fun invoke(it: Project) {
        Event(
                "cmdOnTheFlyJpegIsNowThere",
                projectPage.projectId,
                imageReady = false,
                pageId = projectPage.id
        ).send(0L)
    }
}
