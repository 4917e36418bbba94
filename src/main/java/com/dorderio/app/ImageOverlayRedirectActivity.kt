/*
 * Takes an image handed to the app and passes it to the flow inherited from
 * VideoProjectRedirectActivity. handleFile first tries ImageProvider.loadFromIntent and forwards
 * its uri. When that yields nothing, it copies the intent's content into a new cache file. It then
 * parses the file with Sharp in the background and forwards the file path with "svg" only if an
 * SVG picture comes out. Each failure shows its message only when hideProgress returns true, and
 * the fallback's loading dialog finishes the activity when dismissed.
 */
package com.dorderio.app

import com.dorderio.app.utilities.createCacheFile
import com.dorderio.app.utilities.svgPictureOrNull
import com.dorderio.core.util.ImageProvider
import com.dorderio.core.util.fetchFile
import com.dorderio.core.util.runInBackground
import com.dorderio.core.util.toastResource
import com.dorderio.core.util.updateMessage
import com.dorderio.menus.R
import com.pixplicity.sharp.Sharp
import com.dorderio.app.utilities.Analytics
import org.jetbrains.anko.activityUiThread
import com.dorderio.core.base.formatString as formatResourceString

class ImageOverlayRedirectActivity : VideoProjectRedirectActivity() {
    override fun handleFile() {
        Analytics.logEvent("Add image overlay to acmeStudio project")

        ImageProvider.loadFromIntent(intent, this, R.string.loading) {
            if (it != null)
                handleUri(it.uri, null)
            else {
                showProgress(R.string.loading)
                // Set again because this dialog is shown anew for the fallback, and its dismissal
                // must still end the activity.
                progressDialog?.setOnDismissListener { finish() }

                // If no cache file can be created, the final branch shows the generic error
                // instead of fetching.
                val cacheFile = createCacheFile()

                if (cacheFile != null)
                    // onFileName updates the dialog with the fetched file's name while the copy
                    // runs.
                    fetchFile(intent, cacheFile, true, onFileName = { name ->
                        progressDialog?.updateMessage(formatResourceString(R.string.fetching_file_s, name))
                    }) { file, _ ->
                        if (file != null)
                            // Sharp parsing runs off the UI thread; activityUiThread brings each
                            // outcome back to the UI thread with the activity.
                            runInBackground {
                                // Only continue with files that parse as SVG
                                if (svgPictureOrNull(Sharp.loadFile(file)) != null)
                                    activityUiThread { activity ->
                                        if (activity.isRunning)
                                            // Skipped when the activity has stopped running, so a
                                            // finished screen is not driven further.
                                            activity.handleFilePath(file.path, "svg")
                                    }
                                else
                                    activityUiThread { activity ->
                                        if (activity.hideProgress())
                                            activity.toastResource(R.string.we_could_not_process_your_request_at_this_time)
                                    }
                            }
                        else if (hideProgress())
                            // A null file from fetchFile is reported as missing rather than as a
                            // processing error.
                            toastResource(R.string.the_selected_file_seems_to_be_missing)
                    }
                else if (hideProgress())
                    toastResource(R.string.we_could_not_process_your_request_at_this_time)
            }
        }
    }

    override val requiresGalleryAccessCheck = true

    override val allowsBrowsingCheck = true

    override val permissionRationale get() = R.string.s_needs_access_to_your_gallery_for_you_to_use_your_images

    override val skipsFileCheck get() = false
}
