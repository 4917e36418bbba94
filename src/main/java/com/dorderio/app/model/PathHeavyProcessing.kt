/*
 * On the UI thread, calls onHeavyProcessing with the download Call before the download starts.
 */
package com.dorderio.app.model

import android.content.Context
import okhttp3.Call

class PathHeavyProcessing(
    val outer: CreateVideoOrImageCallback,
    val call: Call
) : (Context) -> Unit {
    override fun invoke(context: Context) {
        outer.onHeavyProcessing?.invoke(call)
    }
}
