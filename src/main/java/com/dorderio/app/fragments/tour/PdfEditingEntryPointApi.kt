package com.dorderio.app.fragments.tour

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.network.ConvertToPdfService
import com.dorderio.core.activity.ToolbarActivity
import kotlinx.coroutines.launch

/**
 * A screen that lets the user pick a PDF (or another file) to open, edit or import (HomeTools): it
 * starts the document picker, keeps the request across re-creation and opens what was picked.
 */
interface PdfEditingEntryPoint {
    /** The fragment that hosts the flow. */
    val hostFragment: Fragment

    /** Tracking source ("via"). */
    val via: String

    /** A conversion asked for before picking; the picked file goes to ConvertToPdfService. */
    var scheduledFormat: ConvertToPdfService.Format?
    var clickedViewId: Int?
    var requestFileOnResume: Boolean
    var requestingPdfForEditing: Boolean
    var requestingAnyFile: Boolean

    fun toolbarActivity(): ToolbarActivity?

    fun fragment(): Fragment? = hostFragment.takeIf { it.isAdded }

    fun convertFormat(): ConvertToPdfService.Format? = scheduledFormat

    fun trackingSource(): String = via

    fun folderId(): Long? = null

    /** A picked file is imported as a design unless it was asked for editing. */
    fun isImporting(): Boolean = !requestingPdfForEditing

    fun supportsOtherFiles(): Boolean = requestingAnyFile

    fun ignoresImportStatus(): Boolean = false

    /** Sets the password of a (non-PDF) design. */
    fun applyPassword(project: Project, password: String) {
        project.password = password
        Event("cmdProjectUpdated", project.encodedId, data = project).post()
    }

    /** Opens the system document picker; the result comes back as "cmdFileSelected". */
    fun requestFile() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType(if (requestingAnyFile || scheduledFormat != null) "*/*" else "application/pdf")
        val activity = toolbarActivity() ?: return
        if (intent.resolveActivity(activity.packageManager) != null)
            hostFragment.startActivityForResult(intent, REQUEST_FILE)
    }

    /** Routes the picker's result as the "cmdFileSelected" event of this screen. */
    fun onFilePicked(requestCode: Int, data: Intent?) {
        val uri: Uri = data?.data ?: return
        if (requestCode == REQUEST_FILE) Event("cmdFileSelected", number = hostFragment.hashCode(), data = uri).post()
    }

    fun onCreate(savedInstanceState: Bundle?) {
        savedInstanceState ?: return
        clickedViewId = savedInstanceState.getInt(KEY_CLICKED_VIEW, 0).takeIf { it != 0 }
        requestFileOnResume = savedInstanceState.getBoolean(KEY_REQUEST_ON_RESUME)
        requestingPdfForEditing = savedInstanceState.getBoolean(KEY_FOR_EDITING)
        requestingAnyFile = savedInstanceState.getBoolean(KEY_ANY_FILE)
        scheduledFormat = ConvertToPdfService.Format.values().getOrNull(savedInstanceState.getInt(KEY_FORMAT, -1))
    }

    fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(KEY_CLICKED_VIEW, clickedViewId ?: 0)
        outState.putBoolean(KEY_REQUEST_ON_RESUME, requestFileOnResume)
        outState.putBoolean(KEY_FOR_EDITING, requestingPdfForEditing)
        outState.putBoolean(KEY_ANY_FILE, requestingAnyFile)
        outState.putInt(KEY_FORMAT, scheduledFormat?.ordinal ?: -1)
    }

    fun onResume() {
        if (requestFileOnResume) {
            requestFileOnResume = false
            requestFile()
        }
        hostFragment.lifecycleScope.launch { checkForPdfNotifications() }
    }

    /** Once storage access is granted the pending request is made on resume. */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == REQUEST_FILE && grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
            requestFileOnResume = true
    }

    fun onEventMainThread(event: Event) {
        if (event.name == "cmdFileSelected" && event.number == hostFragment.hashCode() && event.data is Uri) {
            PdfEventOpener(event, this).invoke(true)
            scheduledFormat = null
        }
    }

    companion object {
        /** The wait between two checks of the stored PDF statuses. */
        const val pollDelay = 5_000L
        const val REQUEST_FILE = 4711
        private const val KEY_CLICKED_VIEW = "pdfEntryClickedViewId"
        private const val KEY_REQUEST_ON_RESUME = "pdfEntryRequestFileOnResume"
        private const val KEY_FOR_EDITING = "pdfEntryForEditing"
        private const val KEY_ANY_FILE = "pdfEntryAnyFile"
        private const val KEY_FORMAT = "pdfEntryFormat"
    }
}
