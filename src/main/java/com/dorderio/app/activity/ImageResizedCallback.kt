/*
 * Handles the result of one image resize request. Every callback for a batch shares a countdown
 * and an error flag. The first failure either hides progress and shows a generic error or hands
 * the response to a usage check. Once every resize has succeeded, the sections are submitted.
 */
package com.dorderio.app.activity

import android.view.View
import com.dorderio.app.model.TemplatePlaceholderGroup
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.utilities.showError
import com.dorderio.app.utilities.checkUsage
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class ImageResizedCallback(
    val placeholderSections: List<TemplatePlaceholderGroup>,
    val error: Ref.BooleanRef,
    val activity: TemplateAutomationActivity,
    val imageResizeCounter: Ref.IntRef
    ) : (Boolean, ApiResponse<out JSONObject>?) -> Unit {

    override fun invoke(success: Boolean, result: ApiResponse<out JSONObject>?) {
        // The counter is shared by all resize callbacks, so guard it with the sections list
        synchronized(placeholderSections) {
            imageResizeCounter.element--
        }

        // After any failure, later callbacks only decrement the counter, so the error is reported
        // once and nothing is submitted.
        if (!error.element) {
            if (!success) {
                error.element = true

                if (result == null) {
                    activity.setProgressVisibility(View.GONE)
                    activity.showError()
                } else
                    activity.checkUsage(
                        ResizeFailureHandler(
                            activity,
                            result
                        )
                    )
            } else if (imageResizeCounter.element <= 0)
                // For example, if the counter starts at 3, the third successful callback sees 0
                // and submits.
                TemplateAutomationActivity.submit(activity, placeholderSections)
        }
    }
}
