/*
 * Handles a file event once it is known whether PDF editing is initialized. It routes the event's
 * Uri to one of four paths in a fixed order. If a convert format is set, conversion runs in
 * ConvertToPdfService. Otherwise an import goes to convert-and-open, a non-import goes to the
 * editor, and the plain PDF viewer is the fallback when editing is not initialized or not
 * supported.
 */
package com.dorderio.app.fragments.tour

import android.net.Uri
import com.dorderio.app.model.Event
import com.dorderio.app.network.ConvertToPdfService
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.convertAndOpenDocument
import com.dorderio.app.utilities.isPdfEditingSupported
import com.dorderio.app.utilities.openPdf
import com.dorderio.app.utilities.openPdfEditor
import com.dorderio.core.util.createIntent
import com.dorderio.core.util.startServiceCompat

internal class PdfEventOpener(
    private val event: Event,
    private val point: PdfEditingEntryPoint
) : (Boolean) -> Unit {
    override fun invoke(initialized: Boolean) {
        // event.data must be a Uri, or this cast throws.
        val uri = event.data as Uri
        val format = point.convertFormat()

        if (format != null) {
            Analytics.track("Open file", mapOf("via" to point.trackingSource(), "extension" to format.toString()))
            point.toolbarActivity()?.let {
                // The format is sent as its ordinal, so the service must map "index" back using
                // the same enum order. If there is no toolbar activity, the service is not
                // started.
                it.startServiceCompat(
                    it.createIntent(
                        ConvertToPdfService::class.java,
                        "index" to format.ordinal,
                        "argFolderId" to point.folderId()
                    ).setData(uri)
                )
            }
        } else if (point.isImporting() && initialized && isPdfEditingSupported()) {
            // The tracked name depends on the entry point; for example, importing without
            // supportsOtherFiles() gives "Import PDF", while importing with it gives "Import
            // file".
            point.fragment()?.convertAndOpenDocument(uri, point.trackingSource(), point.isImporting(), point.folderId()) { extension ->
                Analytics.track(
                    "${if (point.isImporting()) "Import" else "Open"} ${if (point.isImporting() && !point.supportsOtherFiles()) "PDF" else "file"}",
                    mapOf("via" to point.trackingSource(), "extension" to extension)
                )
            }
        } else if (!point.isImporting() && initialized && isPdfEditingSupported()) {
            point.toolbarActivity()?.openPdfEditor(uri, point.trackingSource(), point.folderId())
        } else {
            // Reached when initialized is false or PDF editing is not supported; the file is
            // opened for viewing only.
            point.toolbarActivity()?.openPdf(uri, point.trackingSource(), folderId = point.folderId())
        }
    }
}
