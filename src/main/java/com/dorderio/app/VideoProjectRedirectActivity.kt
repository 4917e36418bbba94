package com.dorderio.app

import android.content.Intent
import android.net.Uri
import com.dorderio.app.model.CreateVideoOrImageCallback
import com.dorderio.app.model.VideoPart
import com.dorderio.app.model.VideoProject
import com.dorderio.app.utilities.createCacheFile
import com.dorderio.core.util.fetchUri
import com.dorderio.core.util.toastResource
import com.dorderio.menus.R
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.doAsync
import java.io.File

/**
 * A file opened or shared with the app that becomes a video project: the picked media (a video, an
 * image) is made into the first part of a new video project, which is then opened. Subclasses read
 * the media from the intent in [handleFile] and pass it on with [handleUri], [handleFilePath] or
 * [processVideo].
 */
abstract class VideoProjectRedirectActivity : FileHandlerActivity() {
    /** Whether the screen shows a toolbar (a code-built one) above its content. */
    open val shouldShowToolbar = true

    /** Whether the screen shows the tabs of the main screen (this screen has none to show). */
    open val shouldShowTabs = true

    /** The message shown when the storage permission is refused. */
    open val permissionMessageRes = R.string.s_needs_access_to_your_gallery_for_you_to_use_your_images

    /** Whether the gallery permission must be granted before the media is read. */
    open val requiresGalleryAccessCheck = false

    /** Whether a user who is not signed in may go on (browse) without signing in first. */
    open val allowsBrowsingCheck = false

    /** Whether the check that the intent carries a file is skipped. */
    open val skipsFileCheck get() = true

    override val layoutId get() = if (shouldShowToolbar) 0 else super.layoutId

    override val permissionRationale get() = permissionMessageRes

    override fun isSignInRequired() = !allowsBrowsingCheck

    /** False once the screen is finishing or gone. */
    val isRunning get() = !isFinishing && !isDestroyed

    /** Runs [task] off the main thread with this screen (see activityUiThread to come back). */
    fun runInBackground(task: AnkoAsyncContext<VideoProjectRedirectActivity>.() -> Unit) {
        doAsync(task = task)
    }

    /** The media at [uri]: a local file is used in place, other content is copied into the cache first. */
    fun handleUri(uri: Uri, extension: String?) {
        if (uri.scheme == "file" && uri.path != null) {
            handleFilePath(uri.path!!, extension)
            return
        }
        val cacheFile = createCacheFile()
        if (cacheFile == null) {
            if (hideProgress()) toastResource(R.string.we_could_not_process_your_request_at_this_time)
            return
        }
        fetchUri(uri, cacheFile, false) { file, _ ->
            if (file != null) handleFilePath(file.path, extension)
            else if (hideProgress()) toastResource(R.string.the_selected_file_seems_to_be_missing)
        }
    }

    /** A video at [url] (a local [file] when copied); neither means the video could not be read. */
    fun processVideo(url: String?, file: File?) {
        when {
            file != null -> handleFilePath(file.path, file.extension)
            url != null -> handleFilePath(url, null)
            else -> if (hideProgress()) toastResource(R.string.the_selected_file_seems_to_be_missing)
        }
    }

    /**
     * Makes the media at [path] (a file or an url; [extension] when known, e.g. "svg", "gif") into a
     * part, puts it first in a new video project and opens the project.
     */
    fun handleFilePath(path: String, extension: String?) {
        val type = intent.type
        val fromGif = extension.equals("gif", true) || type == "image/gif"
        val image = !fromGif && (type?.startsWith("image/") == true || extension.equals("svg", true))
        val context = applicationContext
        context.doAsync(task = CreateVideoOrImageCallback(fromGif, image, path, null) { ctx, part, _ ->
            runOnUiThread {
                if (part == null) {
                    if (hideProgress()) toastResource(R.string.we_could_not_process_your_request_at_this_time)
                } else if (isRunning)
                    openWith(part)
            }
        })
    }

    private fun openWith(part: VideoPart) {
        VideoProject.new(this) { project ->
            project.pages.clear()
            project.pages.add(part)
            project.notifyChanged(true)
            packageManager.getLaunchIntentForPackage(packageName)?.let {
                startActivity(it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("argVideoProjectId", project.projectId))
            }
            finish()
        }
    }
}
