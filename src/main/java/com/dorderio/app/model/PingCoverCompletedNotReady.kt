/*
 * Sends an imageReady=false cmdOnTheFlyJpegIsNowThere event for the project's first page id, or a
 * null page id when there are no pages.
 */
package com.dorderio.app.model

class PingCoverCompletedNotReady(private val project: Project) : (Project) -> Unit {
    override fun invoke(it: Project) {
        Event(
                "cmdOnTheFlyJpegIsNowThere",
                project.encodedId,
                imageReady = false,
                pageId = project.pages.firstOrNull()?.id
        ).send(0L)
    }
}
