/*
 * Runs one export per intent: handleIntent reads the project and options, asks "design/export" for
 * a file URL through export, then checks that URL with pingUrl and hands the outcome to
 * PingDownloadCallback. startDownload, downloadInFormat and downloadShrunk fetch an exported file
 * through notifyDownloading, and finishRequest drops the request, passes the share slot on and
 * marks a failure. The companion's volatile fields are shared by every instance and caller: the
 * share under way, the one queued behind it, and the project, page and file path of the latest
 * export.
 */
package com.dorderio.app.network

import android.content.Context
import android.content.Intent
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.ExportFormat
import com.dorderio.app.utilities.UtilsKt
import com.dorderio.app.utilities.pingUrl
import com.dorderio.app.utilities.toJsonBody
import com.dorderio.core.base.resString
import com.dorderio.core.util.getObject
import com.dorderio.core.util.putObject
import com.dorderio.menus.R
import com.google.gson.reflect.TypeToken
import entities.NotificationProgress
import org.json.JSONArray
import org.json.JSONObject
import pages.Page
import java.util.UUID

/**
 * Exports a design on the server (JPG, PNG, PDF, DOC, a smaller PDF) and downloads the result, or
 * hands it to the app it is shared to. Intent: argProject, format (Format ordinal), quality, zip,
 * PAGES (0-based), SHARE_TO_PACKAGE.
 */
class DownloadProjectService : FileDownloadService() {
    companion object {
        val shareLock = Any()
        /**
         * Holds the request id of the share under way; isSharing reads it, and finishRequest
         * replaces it with queuedShareUrl.
         */
        @Volatile var activeShare: String? = null
        @Volatile var queuedShareUrl: String? = null
        @Volatile var abortAllowed = true
        @Volatile var upgradeNotificationPending = false
        @Volatile var exportedProjectId: String? = null
        @Volatile var exportedPageId: Long? = null
        @Volatile var exportedFilePath: String? = null

        /**
         * The page indexes go under "PAGES"; a null array means that no page list is given.
         */
        fun createIntent(context: Context, project: Project, format: Format, quality: String, zip: Boolean, pages: IntArray?): Intent =
            Intent(context, DownloadProjectService::class.java).apply {
                putExtras(android.os.Bundle().apply { putObject(this, "argProject", project) })
                putExtra("format", format.ordinal)
                putExtra("quality", quality)
                putExtra("zip", zip)
                putExtra("PAGES", pages)
            }

        fun withTargetApp(intent: Intent, packageName: String, zip: Boolean): Intent =
            intent.putExtra("SHARE_TO_PACKAGE", packageName).putExtra("zip", zip)
    }

    /** A size a target app needs the pages in. */
    class SizeRequirement(val width: Double, val height: Double, val unit: String) {
        /**
         * Compares aspect ratios by cross-multiplying, so nothing is divided: a 1080 x 1920 page
         * fits a 9 x 16 size because 1080 * 16 and 1920 * 9 are both 17280. The test is exact, so
         * any rounding in either size makes it fail.
         */
        fun fits(page: Page): Boolean = page.width * height == page.height * width

        /** Opens the design with the page at [pageIndex] (1-based) to be resized to this size. */
        fun resize(context: Context, project: Project, pageIndex: Int) {
            context.startActivity(Intent().setClassName(context, "com.dorderio.app.activity.main.DesignEditorActivity")
                .putExtra("argProjectId", project.encodedId).putExtra("argPageNumber", pageIndex)
                .putExtra("argResizeWidth", width).putExtra("argResizeHeight", height).putExtra("argResizeUnit", unit)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /**
     * An entry is added only once its export URL is known and is removed in finishRequest;
     * itemCount is its size.
     */
    private val requests = LinkedHashMap<String, String>() // request id -> url
    var progressNotificationId: Int? = null
        private set
    val isSharing: Boolean get() = activeShare != null
    val itemCount: Int get() = requests.size

    override fun handleIntent(intent: Intent) {
        val project = intent.extras?.getObject("argProject", object : TypeToken<Project>() {}) ?: return stopTask(toString(), true)
        // Without a "format" extra the export is a JPG.
        val format = Format.values()[intent.getIntExtra("format", Format.JPG.ordinal)]
        val pages = intent.getIntArrayExtra("PAGES")
        val zip = intent.getBooleanExtra("zip", false)
        val shareTo = intent.getStringExtra("SHARE_TO_PACKAGE")
        val requestId = UUID.randomUUID().toString()
        // The file is named after the title, or after the encoded id when the title is empty.
        val name = project.title.ifEmpty { project.encodedId }
        exportedProjectId = project.encodedId
        // Set only when exactly one page index is asked for and that page exists in the project;
        // otherwise null.
        exportedPageId = pages?.singleOrNull()?.let { project.pages.getOrNull(it)?.id }
        if (shareTo != null) activeShare = requestId

        // This is the same id that the preparing notice below derives from requestId, so
        // finishRequest can later turn that notice into a failure.
        progressNotificationId = getNotificationId(requestId)
        showNotification(null, requestId, resString(R.string.preparing_file))
        // Only JPG and PNG keep their own export format; PDF and DOC are both exported as PDF.
        val exportFormat = when (format) {
            Format.JPG -> ExportFormat.JPG
            Format.PNG -> ExportFormat.PNG
            else -> ExportFormat.PDF
        }
        // A failure's Retry starts this intent again, marked as a retry: a retry that fails too offers Contact.
        val retry = Intent(intent).putExtra("fromRetry", true)
        export(project, exportFormat, pages, intent.getStringExtra("quality"), zip) { url ->
            dismissNotification(requestId)
            // With zip the file name ends in ".zip", e.g. "Flyer.zip"; without it, the name takes
            // the export format's extension.
            val done = PingDownloadCallback(false, zip, format, project, url ?: requestId, name + "." + (if (zip) "zip" else exportFormat.extension), pages, requestId,
                false, false, retry, shareTo, null, intent.getBooleanExtra("fromRetry", false))
            // With no URL from the server the callback reports a failure at once, and the request
            // is never recorded in requests.
            if (url == null) return@export done(this, false, true)
            requests[requestId] = url
            pingUrl(url, this, serviceScope) { success -> done(this, success, true) }
        }
    }

    /** Asks the server for an export; [done] gets the URL of the file, or null. */
    private fun export(project: Project, format: ExportFormat, pages: IntArray?, quality: String?, zip: Boolean, done: (String?) -> Unit) {
        // Quality defaults to "90" when none is given; a null page list is sent as an empty JSON
        // array.
        val body = JSONObject().put("id", project.encodedId).put("format", format.key).put("zip", zip)
            .put("pages", JSONArray().apply { pages?.forEach { put(it) } }).put("quality", quality ?: "90")
        FirestarterK<JSONObject>(this, "design/export", body.toJsonBody()) { done(it.result?.optString("url")?.takeIf(String::isNotEmpty)) }
    }

    fun startDownload(retryIntent: Intent, url: String, name: String, requestId: String, text: String) {
        // notifyDownloading calls back with the file, or with null on failure. The file is shared
        // only when it exists and the intent names a package, which is matched against
        // App.packageName.
        notifyDownloading(retryIntent, url, name, notificationText = text) { file ->
            exportedFilePath = file?.path
            // A download for a share goes to the app it was asked for.
            val shareTo = retryIntent.getStringExtra("SHARE_TO_PACKAGE")
            if (file != null && shareTo != null) UtilsKt.shareFile(this, App.values().firstOrNull { it.packageName == shareTo }, file.path)
            finishRequest(requestId, file != null, name)
        }
    }

    /**
     * Exports again in [format] without zip or quality. A failure notice is keyed by the earlier
     * url, and a success downloads under a new intent that carries no share target.
     */
    fun downloadInFormat(project: Project, url: String, name: String, format: ExportFormat, pages: IntArray?, requestId: String) {
        export(project, format, pages, null, false) { exported ->
            if (exported == null) notifyFailure(null, url, resString(R.string.failed_to_download_s).format(name))
            else startDownload(Intent(this, DownloadProjectService::class.java), exported, format.fileNameFor(name), requestId, getNotificationText())
        }
    }

    /**
     * With split the same pages are asked for; otherwise the page list is dropped and sent empty.
     */
    fun downloadShrunk(project: Project, url: String, name: String, format: ExportFormat, pages: IntArray?, requestId: String, split: Boolean) =
        downloadInFormat(project, url, name, format, if (split) pages else null, requestId)

    /** Ends [requestId]; a failure's notice names the file [name]. */
    fun finishRequest(requestId: String, success: Boolean, name: String = "") {
        requests.remove(requestId)
        // The queued share becomes the active one and the queue is emptied in the same step; a
        // request that is not the active share leaves both fields alone.
        if (activeShare == requestId) activeShare = queuedShareUrl.also { queuedShareUrl = null }
        // Only a failure touches the progress notification, turning it into a notice that names
        // [name].
        progressNotificationId?.let { if (!success) notifyProgress(it, NotificationProgress(it, requestId, 0, 100, false, true, resString(R.string.failed_to_download_s).format(name))) }
    }
}
