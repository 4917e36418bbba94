package com.dorderio.app.network

import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.dorderio.app.model.Event
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.ProcessingStatus
import com.dorderio.app.utilities.FileUpload
import com.dorderio.app.utilities.toJsonBody
import com.dorderio.app.utilities.uploadFileToS3
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.base.formatString
import com.dorderio.core.base.resString
import com.dorderio.menus.R
import org.json.JSONObject
import java.io.File

/**
 * Uploads a PDF (intent data, or "item" as a path) and asks the server what it holds (pages,
 * name); subclasses act on the uploaded file in [handleUploadedPdf]. Progress and outcome go to the
 * event bus under the given commands, and the running upload to [prefsKeyUploadStatus].
 */
abstract class PdfUploadService(
    private val prefsKeyUploadStatus: String,
    private val cmdUploadProgress: String,
    private val cmdUploadSuccess: String,
    private val cmdUploadFail: String
) : NotificationService() {
    open val title: String get() = resString(R.string.processing)
    open val actionName: String? get() = null
    open val actionTitle: String? get() = title

    /** The item whose progress notification shows now. */
    var processingUri: String? = null
        private set
    private val inProgress = LinkedHashSet<String>()

    /** Checks the intent before the upload; false ends the job. */
    open fun handleActionIntent(pdf: String, intent: Intent): Boolean = true

    abstract fun handleUploadedPdf(url: String, path: String, name: String, pageCount: Int, intent: Intent, redirectIntent: Intent?)

    override fun handleIntent(intent: Intent) {
        val path = intent.data?.path ?: intent.getStringExtra("item") ?: ""
        if (!handleActionIntent(path, intent) || path.isEmpty()) return dismissNotification(path, true)
        val file = File(path)
        processingUri = path
        setInProgress(path, true)
        showNotification(0, path, actionTitle ?: title, ongoing = true) { it.setContentText(file.name) }
        storeStatus(path, ProcessingStatus.STATE_PROCESSING)

        uploadFileToS3(file, "pdf", progress = { p ->
            Event(cmdUploadProgress, number = (p * 100).toInt()).send(0L)
            path in inProgress
        }) { state, url, _, _ ->
            if (state != FileUpload.COMPLETED) return@uploadFileToS3 showFailure(intent, path)
            FirestarterK<JSONObject>(this, "pdf/info", JSONObject().put("url", url).toJsonBody()) { info ->
                val json = info.result ?: return@FirestarterK showFailure(intent, path)
                storeStatus(path, ProcessingStatus.STATE_DONE)
                Event(cmdUploadSuccess, url).send(0L)
                handleUploadedPdf(url, path, json.optString("name", file.name), json.optInt("pages", 1), intent, null)
            }
        }
    }

    /** The job's state under [prefsKeyUploadStatus], which the tools screen polls to tell the user when it ends. */
    private fun storeStatus(path: String, state: String) =
        userPrefs.edit().putString(prefsKeyUploadStatus, JSONObject().put("path", path).put("action", actionName).put("state", state).toString()).apply()

    fun setInProgress(uri: String, progress: Boolean) {
        if (progress) inProgress += uri else inProgress -= uri
    }

    /** Stops the job on [path] that an earlier intent started. */
    fun cancelPrevious(path: String) {
        setInProgress(path, false)
        if (processingUri == path) processingUri = null
    }

    fun finishNotification(uri: String, cancel: Boolean) {
        setInProgress(uri, false)
        if (cancel) dismissNotification(uri) else postNotification(uri, title, resString(R.string.finished), null, false)
    }

    fun showFailure(intent: Intent?, uri: String, message: String? = null, name: String? = null, action: FileAction? = null) {
        setInProgress(uri, false)
        storeStatus(uri, ProcessingStatus.STATE_FAILED)
        Event(cmdUploadFail, uri).send(0L)
        notifyFailure(intent, uri, message ?: formatString(R.string.failed_to_download_s, name ?: File(uri).name), action)
    }

    /** The upload is done; [requiresAction] leaves the user a step to take from the notification. */
    fun notifyUploaded(
        uri: String, fileAction: FileAction?, pendingIntent: PendingIntent?, requiresAction: Boolean,
        modify: (NotificationCompat.Builder) -> Unit = {}
    ) {
        postNotification(uri, actionTitle ?: title, if (requiresAction) resString(R.string.action_continue) else resString(R.string.processing),
            pendingIntent, !requiresAction, modify)
    }
}
