/*
 * On the UI thread, puts the new segment into the project's pages, then hands it to the caller.
 */
package com.dorderio.app.model

import android.content.Context

class AddVideoOrImageSuccess(
    val outer: AddVideoOrImageCallback,
    val segment: VideoPart
) : (Context) -> Unit {
    override fun invoke(context: Context) {
        outer.project.updatePages(outer.originalSegments, newSegments = segment)
        outer.callback(segment, null)
    }
}
