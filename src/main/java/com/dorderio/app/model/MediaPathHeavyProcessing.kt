/*
 * On the UI thread, calls onHeavyProcessing with no Call before the GIF stream probe.
 */
package com.dorderio.app.model

import android.content.Context

class MediaPathHeavyProcessing(
    val outer: CreateVideoOrImageCallback
) : (Context) -> Unit {
    override fun invoke(context: Context) {
        outer.onHeavyProcessing?.invoke(null)
    }
}
