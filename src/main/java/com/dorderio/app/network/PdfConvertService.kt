/*
 * Turns a PDF that has already been uploaded into one of several outputs (split, merge, shrink, or
 * JPG, PNG or DOC pages), reusing the upload flow and notification handling of PdfUploadService.
 * handleActionIntent runs first: it resolves an Action from the intent or from a per-path
 * preference and stores it in currentAction. handleUploadedPdf then reads that action and either
 * posts a notification that needs the user to act, or records share-after-download settings and
 * starts PdfExportService to export at once.
 */
package com.dorderio.app.network

import android.app.PendingIntent
import android.content.Intent
import com.dorderio.app.RedirectActivity
import com.dorderio.app.model.Event
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.ExportFormat
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.util.getObject
import com.dorderio.core.util.launchService
import com.dorderio.core.util.pendingIntentFlags
import com.dorderio.core.util.toObject
import com.dorderio.menus.R
import com.google.gson.reflect.TypeToken
import com.dorderio.core.base.formatString as formattedString
import com.dorderio.core.base.set as putInt
import com.dorderio.core.base.set as putObject
import com.dorderio.core.base.removePref as remove
import com.dorderio.core.base.resString as string
import com.dorderio.core.util.createIntent as action
import com.dorderio.core.util.log
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.reportException as reportThrowable
import sharing.ShareAfterDownloadSettings
import status.ImportStatus

class PdfConvertService : PdfUploadService(
    prefsKeyUploadStatus = "prefsKeyConvertStatus",
    cmdUploadProgress = "cmdPdfConvertProgress",
    cmdUploadSuccess = "cmdPdfConvertSuccess",
    cmdUploadFail = "cmdPdfConvertFail"
) {
    /**
     * Ordinals double as the "index" intent extra that handleActionIntent reads through
     * Action.values(), so reordering or inserting constants changes which action an index selects.
     */
    enum class Action(private val exportFormat: ExportFormat? = null) : com.dorderio.app.model.ConvertAction {
        SPLIT_PDF(ExportFormat.PDF),
        MERGE_PDF(null),
        SHRINK_PDF(ExportFormat.SMALL_PDF),
        PDF_TO_JPG(ExportFormat.JPG),
        PDF_TO_PNG(ExportFormat.PNG),
        PDF_TO_DOC(ExportFormat.DOC);

        val label: String get() = when (this) {
            SPLIT_PDF -> string(R.string.split_pdf)
            MERGE_PDF -> string(R.string.merge_pdfs)
            SHRINK_PDF -> string(R.string.shrink_pdf_file_size)
            PDF_TO_JPG -> formattedString(R.string.convert_to_s, "JPG")
            PDF_TO_PNG -> formattedString(R.string.convert_to_s, "PNG")
            PDF_TO_DOC -> formattedString(R.string.convert_to_s, "DOC")
        }

        fun getExportFormat() = exportFormat

        companion object
    }

    override val title: String
        get() = "Convert bigger PDF"

    /**
     * Set by handleActionIntent and read by handleUploadedPdf; if it is still null when the upload
     * finishes, the upload is reported as a failure.
     */
    var currentAction: Action? = null

    override val actionName: String?
        get() = currentAction?.name

    override val actionTitle: String?
        get() = (currentAction?.label) ?: super.actionTitle

    override fun handleActionIntent(pdf: String, intent: Intent): Boolean {
        // For example, an intent with index 2 for "a.pdf" stores 2 under that path's key and
        // selects SHRINK_PDF, and a later intent for "a.pdf" with no index reads the 2 back;
        // without either, the result is -1.
        val actionIndex = if (intent.hasExtra("index")) {
            val actionIndex = intent.getIntExtra("index", -1)
            if (pdf.isNotEmpty())
                userPrefs.putInt("prefsKeyPdfConversionForPath_$pdf", actionIndex)
            actionIndex
        } else if (pdf.isNotEmpty()) {
            userPrefs.getInt("prefsKeyPdfConversionForPath_$pdf", -1)
        } else -1

        if (actionIndex > -1) {
            // The index must be a valid Action ordinal.
            currentAction = Action.values()[actionIndex]
            val shrink = intent.getBooleanExtra("shrink", false)

            if (pdf.isNotEmpty()) {
                log("About to upload $pdf for: $currentAction")

                val prefs = userPrefs
                // Missing JSON, an empty "{}" object or JSON that cannot be parsed all count as no
                // earlier import; parse errors are only logged.
                val previousStatus: ImportStatus? = try {
                    val json = prefs.getString("prefsKeyPdfImportStatus", null)
                    if (json != null && json != "{}") json.toObject(object : TypeToken<ImportStatus>() {}) else null
                } catch (t: Throwable) {
                    logThrowable(6, t)
                    null
                }

                // If an import is pending for this same file, it is cleared and reported as
                // successful before the conversion takes over.
                if (previousStatus?.path == pdf) {
                    userPrefs.remove("prefsKeyPdfImportStatus")
                    Event("cmdPdfImportSuccess").send(0L)
                }
            }

            return true
        } else {
            // Without an action the intent is rejected, and the failure is reported instead of
            // being thrown.
            reportThrowable(IllegalStateException("No action passed to PdfConvertService"))
            return false
        }
    }

    override fun handleUploadedPdf(
        url: String,
        path: String,
        name: String,
        pageCount: Int,
        intent: Intent,
        redirectIntent: Intent?
    ) {
        // Copies the property into a non-null local, so the rest of the method sees one fixed
        // action even if the property changes.
        val currentAction = currentAction ?: run {
            showFailure(null, url)
            return
        }
        // An empty url falls back to the local path, so notifications and the redirect are keyed
        // on whichever is available.
        val uri = url.ifEmpty { path }

        var pages: IntArray? = intent.getIntArrayExtra("PAGES")
        val makeZip = intent.getBooleanExtra("zip", false)
        val shrink = intent.getBooleanExtra("shrink", false)
        val receivingPackageName = intent.getStringExtra("SHARE_TO_PACKAGE")

        // Clears the remembered action so a later intent for this path without an index does not
        // repeat this conversion.
        userPrefs.remove("prefsKeyPdfConversionForPath_$path")

        // True means the user must take a further step from the notification, and false means
        // exporting starts now; for example, PDF_TO_JPG with no page list and 3 pages gives true,
        // while with 1 page it gives false.
        val makeZip2 = when (currentAction) {
            Action.MERGE_PDF -> true
            Action.SPLIT_PDF -> pages == null
            Action.PDF_TO_JPG, Action.PDF_TO_PNG -> pages == null && pageCount > 1
            else -> false
        }

        // Create a unique notification ID for this file
        val notificationId = NotificationService.notificationIds[uri] ?: run {
            // A hashCode of 0 is replaced with 1; caching the id per uri lets later updates for
            // the same file reuse its notification.
            val hash = uri.hashCode()
            val id = if (hash == 0) 1 else hash
            NotificationService.notificationIds[uri] = id
            return@run id
        }
        val pendingIntent = PendingIntent.getActivity(this, notificationId, action(this, RedirectActivity::class.java,
            "index" to RedirectTarget.CONVERT.ordinal,
            "item" to uri,
            "argAction" to currentAction.name
        ), pendingIntentFlags)

        // With no page list, SPLIT_PDF needs at least two pages.
        if (currentAction == Action.SPLIT_PDF && makeZip2 && pageCount < 2) {
            showFailure(null, uri, string(R.string.pdf_has_only_one_page_and_cannot_be_split), name, FileAction.UPLOAD_OTHER)
        } else {
            // FileAction.valueOf needs a FileAction constant with the same name as each Action,
            // otherwise it throws.
            notifyUploaded(
                uri,
                fileAction = FileAction.valueOf(currentAction.name),
                pendingIntent = pendingIntent,
                requiresAction = makeZip2
            ) {
                it.addAction(when (currentAction) {
                        Action.SPLIT_PDF -> R.drawable.ic_call_split_24dp
                        Action.MERGE_PDF -> R.drawable.ic_call_merge_24dp
                        Action.SHRINK_PDF -> R.drawable.ic_trending_down_24dp
                        Action.PDF_TO_JPG -> R.drawable.ic_photo_library_24dp
                        Action.PDF_TO_PNG -> R.drawable.ic_photo_library_24dp
                        Action.PDF_TO_DOC -> R.drawable.ic_insert_drive_file_24dp
                    },
                    currentAction.label,
                    pendingIntent
                )
            }

            if (!makeZip2) {
                // Any earlier processing notification is finished but left visible.
                processingUri?.let {
                    finishNotification(it, cancel = false)
                }

                cancelPrevious(path)
                setInProgress(uri, true)

                // A project passed in the extras is reused with its encodedId replaced by this
                // uri; otherwise one is built from the uri, name and path.
                val project = intent.extras?.getObject("PROJECT", object : TypeToken<Project>() {})?.apply {
                    encodedId = uri
                } ?: Project.createFromUrl(uri, name, path)
                // A missing page list means every page, so a pageCount of 3 gives [0, 1, 2].
                if (pages == null)
                    pages = (0 until pageCount).toList().toIntArray()

                // getExportFormat() is only null for MERGE_PDF, which always sets makeZip2 to true
                // and so never reaches this branch.
                userPrefs.putObject(
                    "prefsKeyShareAfterDownload_${currentAction.getExportFormat()!!.fileNameFor(uri)}",
                    ShareAfterDownloadSettings(
                        project = project,
                        indices = pages.toList(),
                        receivingPackageName = receivingPackageName,
                        format = when (currentAction) {
                            Action.PDF_TO_JPG -> Format.JPG
                            Action.PDF_TO_PNG -> Format.PNG
                            Action.PDF_TO_DOC -> Format.DOC
                            else -> Format.PDF
                        },
                        makeZip = makeZip,
                        false
                    )
                )

                // The shrink flag is passed on only when splitting; for every other action it is
                // sent as false.
                launchService(
                    PdfExportService.createIntent(
                        this, project, url, name, currentAction.getExportFormat(), pages,
                        shrink = shrink && currentAction == Action.SPLIT_PDF
                    )
                )
            }
        }
    }
}
