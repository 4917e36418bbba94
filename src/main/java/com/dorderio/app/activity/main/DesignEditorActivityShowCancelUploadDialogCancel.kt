/*
 * Handles the "cancel" choice in the cancel-upload dialog. It sets the dialog's shared cancelled
 * flag, sends a cancel event and drops the IDs being deleted from the pending uploads. It cancels
 * each remaining upload, asks the web editor to select the first of them and clears the pending
 * list. Then it refreshes the upload progress and status and calls the dialog's onCancel.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import android.webkit.WebView
import com.dorderio.app.model.Event
import com.dorderio.core.util.Logger
import com.dorderio.menus.R.id as ViewIds
import kotlin.collections.removeAll
import kotlin.collections.firstOrNull
import web.callEditor

internal class DesignEditorActivityShowCancelUploadDialogCancel(
    private val ctx: DesignEditorActivity.ShowCancelUploadDialog
) : Function1<DialogInterface, Unit> {
    override fun invoke(dialog: DialogInterface) {
        ctx.cancelled.element = true

        Logger.e("${ctx.activity.pendingUploadIds.joinToString()}: Cancel or wait? Chose cancel")

        Event("cmdPhotoUploadCancel").send(0L)

        ctx.activity.pendingUploadIds.removeAll(ctx.deletingIds)

        // The first ID is read before the list is cleared further down; only then can it still be
        // selected in the editor.
        val s = ctx.activity.pendingUploadIds.firstOrNull()
        if (s != null)
            ctx.activity.selectionPending = true

        for (id in ctx.activity.pendingUploadIds)
            ctx.activity.cancelUpload(id)

        if (s != null) {
            // If the web view is not found, nothing is selected, but the selectionPending flag set
            // above stays true.
            val view = ctx.activity.findCachedViewById(ViewIds.webView) as WebView?
            if (view != null)
                view.callEditor("select", s)
        }

        ctx.activity.pendingUploadIds.clear()
        ctx.activity.updateUploadProgress()
        ctx.activity.refreshUploadStatus()

        ctx.onCancel()
    }
}
