/*
 * Applies prepared image JSON to the editor element named by photo.willReplaceSvgId, and does
 * nothing when that id is null. It first clears that element's flip flags, recomputes the flip-all
 * action row and sends an element-updated event. Then it pushes the JSON into the WebView, either
 * as the background or as the element's image after registering the media. Finally, depending on
 * the photo, it starts an upload, applies a subscription license or licenses paid media, and drops
 * the id from replacingElementIds.
 */
package com.dorderio.app.activity.main

import android.webkit.WebView
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media
import com.dorderio.core.base.runDelayed
import com.dorderio.menus.R
import com.dorderio.core.util.Logger
import org.json.JSONObject
import webview.setElementImage

internal class DesignEditorActivitySetImage(
    private val photo: Media,
    private val flow: MediaPickingFlow?,
    private val justLicensed: Boolean,
    private val base64UploadId: String?
) :
    (DesignEditorActivity, JSONObject) -> Unit {
    override fun invoke(activity: DesignEditorActivity, joParams: JSONObject) {
        photo.willReplaceSvgId?.let { id ->
            try {
                activity.elements.firstOrNull { it.id == id }?.apply {
                    flippedHorizontally = false
                    flippedVertically = false
                }?.also {
                    activity.elementActions.firstOrNull { it.type == ElementActionType.FlipAll }?.let { flipAll ->
                        flipAll.value = flipAll.computeValue(activity)
                        activity.notifyItemChanged(activity.items.indexOf(flipAll))
                    }
                }

                Event("cmdEditorElementUpdated", id).send(0L)
            } catch (t: Throwable) {
                Logger.logException(6, t)
            }

            var error: Throwable? = null
            try {
                if (flow == MediaPickingFlow.EDITOR_BACKGROUND || id == "background") {
                    activity.findViewById<WebView>(R.id.webView)?.setElementImage("background", joParams.toString())
                    if (justLicensed) {
                        // For just-licensed media the background image is set a second time after
                        // 300 ms.
                        runDelayed(300L) {
                            activity.findViewById<WebView>(R.id.webView)?.setElementImage("background", joParams.toString())
                        }
                    }
                } else {
                    activity.registerMedia(photo, "image")
                    activity.findViewById<WebView>(R.id.webView)?.setElementImage(id, joParams.toString())
                }

                if (photo.isUploadable) {
                    activity.uploadMedia(photo, flow ?: MediaPickingFlow.EDITOR_IMAGE)
                    activity.updateUploadingState()
                    activity.base64UploadIds.remove(base64UploadId)
                } else if (photo.includedInSubscription && photo.purchaseJson != null) {
                    activity.applySubscriptionLicense(photo, flow, true)
                } else if (photo.paid && photo.purchaseJson != null) {
                    activity.licensePaidMedia(photo, id, true)
                    // This returns from invoke, so for paid media the id stays in
                    // replacingElementIds and the removal below is skipped.
                    return
                }
                activity.replacingElementIds.remove(id)
            } catch (t: Throwable) {
                error = t
                Logger.logException(6, t)
            }

            // Only errors from setting, uploading or licensing reach the user; errors from the
            // flip reset above were only logged.
            error?.let { activity.showError(it) }
        }
    }
}
