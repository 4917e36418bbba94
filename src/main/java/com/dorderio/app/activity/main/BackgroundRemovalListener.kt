/*
 * Handles the result of a background removal for the element the activity tracks. Results for any
 * other id are dropped, and the tracked id is then cleared. Layers are rebuilt after a failure, or
 * after a success that removed the original id from elements. Every failure is logged and shown as
 * a toast.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.toast
import com.dorderio.core.util.stringOrNull
import com.dorderio.menus.R
import com.dorderio.core.util.logError
import org.json.JSONObject

class BackgroundRemovalListener(private val activity: DesignEditorActivity) : (JSONObject?, Boolean, String?) -> Unit {
    fun onBackgroundRemovalResult(params: JSONObject?, success: Boolean, result: String?) {
        val imageId = result

        if (imageId == null || imageId != activity.backgroundRemovalElementId)
            return

        // Clearing the target first means a second result for the same id returns at the check
        // above.
        activity.updateBackgroundRemovalTarget(null)

        if (success) {
            // If the id is still in elements after a success, the layers are not rebuilt.
            val hasReplacedOriginal = activity.elements.none { it.id == imageId }

            if (hasReplacedOriginal)
                activity.updateLayers(activity.currentLayers())
        } else
            activity.updateLayers(activity.currentLayers())

        if (!success) {
            // The log includes the error text when params carries one, and otherwise the whole
            // params object.
            val message = params?.stringOrNull("error")

            if (message != null)
                logError("Background removal failed with error: $message")
            else
                logError("Background removal failed without error message: $params")

            activity.toast(R.string.failed_to_load_image)
        }
    }

    override fun invoke(params: JSONObject?, success: Boolean, result: String?) =
        onBackgroundRemovalResult(params, success, result)
}
