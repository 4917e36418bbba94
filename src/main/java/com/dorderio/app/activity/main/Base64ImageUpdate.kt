/*
 * Turns the base64 photo text into set-image JSON parameters and passes them to the task's
 * setImage on the activity.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.activity.MediaPickingFlow
import org.json.JSONObject

internal class Base64ImageUpdate(private val task: UpdateRelevantImageWithPhotoTask, private val base64: String) :
    (DesignEditorActivity) -> Unit {
    override fun invoke(activity: DesignEditorActivity) {
        val photo = task.photo
        val setImage = task.setImage
        // A background target gets the flat {"base_64": …}, while any other element gets it nested
        // under "source" with "keep_box_size" true.
        val joParams =
            if (task.flow == MediaPickingFlow.EDITOR_BACKGROUND || photo.willReplaceSvgId == "background")
                JSONObject().put("base_64", base64)
            else
                JSONObject().put("source", JSONObject().put("base_64", base64)).put("keep_box_size", true)

        setImage(activity, joParams)
    }
}
