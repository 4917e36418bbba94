/*
 * Handles the printability response, but only while the activity is still active. A missing data
 * payload shows an error. Otherwise the is_printable flag is copied onto the project, the project
 * is cached, and the pending action continues.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.network.AnyApiResponse as ApiResponse
import com.dorderio.app.model.cacheProject
import com.dorderio.app.utilities.showError
import org.json.JSONObject

internal class DesignEditorActivityDoWithCleanProjectTryCatchAll1(private val parent: DesignEditorActivityDoWithCleanProject1) : (Any?) -> Unit {
    override fun invoke(it: Any?) {
        val response = it as ApiResponse

        if (parent.activity.isActive) {
            if (response.data == null) {
                parent.activity.showError()
            } else {
                // getBoolean throws if is_printable is absent or not a boolean.
                parent.activity.project!!.set_printable((response.data as JSONObject).getBoolean("is_printable"))
                parent.activity.cacheProject(
                    parent.activity.project!!,
                    id = parent.activity.projectIdArg,
                    document = true,
                    flush = false
                )

                parent.activity.continueWithAction(parent.action, true)
            }
        }
    }
}
