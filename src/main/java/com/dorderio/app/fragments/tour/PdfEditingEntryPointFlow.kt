package com.dorderio.app.fragments.tour

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.dorderio.app.model.CurrentFolder
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.network.ConvertToPdfService
import com.dorderio.core.activity.ToolbarActivity

/**
 * A screen that opens a PDF (or any file) for editing or converting (HomeTools): it asks the system
 * for a document, and a picked file (cmdFileSelected with this screen's hash as number) is opened by
 * PdfEventOpener. The host calls the lifecycle members from its own.
 */
interface PdfEditingEntryPoint {
    companion object {
        /** Pause between two passes of checkForPdfNotifications. */
        const val pollDelay = 5000L
        const val REQUEST_FILE = 9301
    }

    var scheduledFormat: ConvertToPdfService.Format?
    var clickedViewId: Int?
    var requestFileOnResume: Boolean
    var requestingPdfForEditing: Boolean
    var requestingAnyFile: Boolean

    /** Where the flow started, for tracking. */
    val via: String
    val hostFragment: Fragment
    val showBrandingInsteadOfTitle: Boolean get() = false

    fun toolbarActivity(): ToolbarActivity?

    fun fragment(): Fragment? = hostFragment
    fun trackingSource(): String = via
    fun convertFormat(): ConvertToPdfService.Format? = scheduledFormat
    fun folderId(): Long = CurrentFolder.id()
    fun isImporting(): Boolean = requestingPdfForEditing
    fun supportsOtherFiles(): Boolean = requestingAnyFile
    fun ignoresImportStatus(): Boolean = false

    fun applyPassword(project: Project, password: String) {
        project.password = password
    }

    /** Asks for a PDF ([importing]: to import it as a design, else to open it in the PDF editor). */
    fun openPdfForEditing(importing: Boolean) {
        requestingPdfForEditing = importing
        requestingAnyFile = false
        scheduledFormat = null
        requestFile()
    }

    /** Starts the system document picker now, or on the next resume when the screen is not resumed. */
    fun requestFile() {
        val fragment = hostFragment
        if (!fragment.isAdded || fragment.view == null) {
            requestFileOnResume = true
            return
        }
        fragment.startActivityForResult(
            Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(if (requestingAnyFile) "*/*" else "application/pdf"),
            REQUEST_FILE
        )
    }

    /** A picked document ([REQUEST_FILE]) is posted as cmdFileSelected for this screen. */
    fun onFileResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data
        if (requestCode == REQUEST_FILE && uri != null)
            Event("cmdFileSelected", number = hostFragment.hashCode(), data = uri).send()
    }

    fun onCreate(savedInstanceState: Bundle?) {
        savedInstanceState ?: return
        requestingPdfForEditing = savedInstanceState.getBoolean("requestingPdfForEditing")
        requestingAnyFile = savedInstanceState.getBoolean("requestingAnyFile")
        clickedViewId = savedInstanceState.getInt("clickedViewId", -1).takeIf { it != -1 }
    }

    fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("requestingPdfForEditing", requestingPdfForEditing)
        outState.putBoolean("requestingAnyFile", requestingAnyFile)
        outState.putInt("clickedViewId", clickedViewId ?: -1)
    }

    fun onResume() {
        if (requestFileOnResume) {
            requestFileOnResume = false
            requestFile()
        }
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {}

    fun onEventMainThread(event: Event) {
        if (event.name == "cmdFileSelected" && event.number == hostFragment.hashCode())
            PdfEventOpener(event, this).invoke(true)
    }
}
