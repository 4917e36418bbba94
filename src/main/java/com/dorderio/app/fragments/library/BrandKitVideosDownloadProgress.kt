/*
 * Shows a progress dialog for a long media step and makes dismissing it stop that step, while the
 * shared boolean ref records whether heavy work is running.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.utilities.MediaProcessor
import com.dorderio.menus.R
import kotlin.jvm.internal.Ref
import okhttp3.Call

internal class BrandKitVideosDownloadProgress(

    private val heavyProcessing: Ref.BooleanRef,
    private val videos: BrandKitVideos

) : (Call?) -> Unit {
    override fun invoke(call: Call?) {
        heavyProcessing.element = true
        // A non-null call means a network download is under way; null means local processing.
        videos.showProgress(R.string.this_may_take_a_while, if (call != null) R.string.downloading_file else R.string.processing)
        val dialog = videos.progressDialog

        if (dialog != null) {
            // Dismissing the progress dialog stops the download, or the processing when there is no download
            dialog.setOnDismissListener {
                heavyProcessing.element = false
                call?.cancel() ?: MediaProcessor.cancel()
            }
        }
    }

}
