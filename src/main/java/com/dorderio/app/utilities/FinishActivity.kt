/*
 * Wraps finishing the given activity as a no-argument function value.
 */
package com.dorderio.app.utilities

import com.dorderio.core.activity.ToolbarActivity

class FinishActivity(private val activity: ToolbarActivity) : () -> Unit {
    override fun invoke() {
        activity.finish()
    }
}
