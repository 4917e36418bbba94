/*
 * Launches print ordering with the project as JSON and the pending print pages, then clears
 * printPages so the same pages are not sent twice. It does nothing unless both a project and print
 * pages exist.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.toJson
import com.dorderio.core.util.ActivityLauncher

internal class DesignEditorActivityDoWithCleanProjectTryCatchAll2(private val parent: DesignEditorActivityDoWithCleanProject1) : () -> Unit {
    override fun invoke()
    {
        val activity = parent.activity
        val project = activity.project

        if (project != null && activity.printPages != null) {
            ActivityLauncher.launch(
                activity, OrderPrintActivity::class.java,
                arrayOf("argProject" to project.toJson(), "argPrintPages" to activity.printPages!!)
            )
            activity.printPages = null
        }
    }
}
