/*
 * Manages picking and uploading an image for a brand-kit placeholder slot. A tap opens the photo
 * picker with this screen's flow, context and current asset id, and the results come back as
 * events in onEventMainThread. Upload-related events are handled only when their flow and value
 * match this screen's mediaPickingFlow and brandKitContext. Both the upload path and the
 * non-uploadable path end in onMediaUploaded. A brand-kit element selection skips uploading and
 * assigns the asset to placeholderKey directly.
 */
package com.dorderio.app.fragments.tour

import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media
import com.dorderio.app.network.EditorUploader
import com.dorderio.core.base.schedule
import com.dorderio.app.model.Asset

abstract class PlaceholderImageAssetSetup<T: Asset>(keys: List<String>?, vararg names: Pair<String, Int>) : PlaceholderAssetSetup<T>(keys, *names) {
    abstract val placeholderView: View?

    abstract val progressBar: ProgressBar?

    abstract val mediaPickingFlow: MediaPickingFlow

    override fun releaseResources() {}

    /**
     * Calls releaseResources after the superclass teardown; the default here does nothing, so
     * subclasses hook in by overriding it.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        releaseResources()
    }

    override fun ViewGroup.onClick(key: String, brandKitAsset: T?) {
        startActivity<PhotoPickerActivity>(
            "argMediaPickingFlow" to mediaPickingFlow.name,
            "argBrandKitContext" to brandKitContext.ordinal,
            "item" to (brandKitAsset)?.id
        )
    }

    fun onEventMainThread(event: Event) {
        when (event.key) {
            "cmdPhotoUploadProgressUpdate" -> if (event.flow == mediaPickingFlow && event.value == brandKitContext) {
                placeholderView?.visibility = View.VISIBLE

                // A progress of zero or less leaves the bar as it is, which after a media
                // selection is indeterminate.
                if (event.progress > 0) {
                    if (event.progress == 100)
                        // At 100 the value is still written below, and then after a 10 ms delay
                        // the bar turns indeterminate.
                        schedule(10L) {
                            progressBar?.isIndeterminate = true
                        }
                    else if (progressBar?.isIndeterminate == true)
                        progressBar?.isIndeterminate = false

                    progressBar?.progress = event.progress
                }
            }
            "cmdPhotoUploadCancelled" -> if (event.flow == mediaPickingFlow && event.value == brandKitContext) {
                placeholderView?.visibility = View.GONE
            }
            "cmdPhotoUploaded" -> if (event.flow == mediaPickingFlow && event.value == brandKitContext) {
                placeholderView?.visibility = View.GONE

                // The event must carry media; the non-null assertion throws if it does not.
                onMediaUploaded(event.media!!)
            }
            "cmdMediaSelected" -> if (event.flow == mediaPickingFlow && event.value == brandKitContext) {
                placeholderView?.visibility = View.VISIBLE
                progressBar?.isIndeterminate = true

                val media = event.media!!

                // Uploadable media go through EditorUploader at original size. If no activity is
                // attached, the handler returns and the overlay stays visible.
                if (media.isUploadable) {
                    val act = lifecycleActivity ?: return
                    EditorUploader(
                        act,
                        listOf(media),
                        EditorUploader.PhotoResizingLogic.Original,
                        null,
                        event.flow!!,
                        brandKitContext
                    ).start()
                } else {
                    // The ".svg" match ignores case, so ".SVG" also marks the extension as svg.
                    if (media.url?.contains(".svg", true) == true)
                        media.confirmedExtension = "svg"

                    // Media that cannot be uploaded is posted as a cmdPhotoUploaded event with the
                    // same flow and context, so it follows the uploaded-event path.
                    Event("cmdPhotoUploaded", flow = event.flow, data = brandKitContext, media = media).send(0L)
                }
            }
            "cmdBrandKitElementSelected" -> (event.value as? Asset)?.let { asset ->
                assignAsset(asset as T, placeholderKey)
            }
        }
    }

    /**
     * This receives the media from a cmdPhotoUploaded event after the overlay has been hidden.
     */
    abstract fun onMediaUploaded(media: Media)
}
