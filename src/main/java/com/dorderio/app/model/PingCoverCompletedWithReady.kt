/*
 * Logs the pinged URL, then sends an imageReady=true cmdOnTheFlyJpegIsNowThere event for the
 * project's first page id (null without pages). The Project argument is ignored.
 */
package com.dorderio.app.model

import kotlin.jvm.internal.Ref
import com.dorderio.core.util.Logger

class PingCoverCompletedWithReady(private val project: Project, private val imageUrlString: Ref.ObjectRef<String?>) : (Project) -> Unit {
    override fun invoke(it: Project) {
        Logger.debug("IMAGE IS NOW READY ${imageUrlString.element}")

        Event(
                "cmdOnTheFlyJpegIsNowThere",
                project.encodedId,
                imageReady = true,
                pageId = project.pages.firstOrNull()?.id
        ).send(0L)
    }
}
