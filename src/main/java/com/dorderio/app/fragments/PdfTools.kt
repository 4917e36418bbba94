package com.dorderio.app.fragments

import android.app.AlertDialog
import android.text.InputType
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.dorderio.app.model.Project
import com.dorderio.app.model.SecurityAction
import com.dorderio.app.network.PdfConvertService
import com.dorderio.app.utilities.ExportFormat
import com.dorderio.app.utilities.securePdf
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.ScreenType
import com.dorderio.core.util.toast
import com.dorderio.menus.R

/** The cache key part of a screen (its name). */
val ScreenType.key: String get() = (this as Enum<*>).name

fun PdfConvertService.Action.actionTitle(): String = label

fun PdfConvertService.Action.targetFormat(): ExportFormat? = getExportFormat()

/** Formats that hold every page in one file (a PDF or a document); images are one file per page. */
fun ExportFormat.supportsAllPages(): Boolean = this != ExportFormat.JPG && this != ExportFormat.PNG

/** The toolbar gives way to a selection's action mode. */
fun ToolbarActivity.setInActionMode(inActionMode: Boolean) {
    toolbar?.visibility = if (inActionMode) android.view.View.INVISIBLE else android.view.View.VISIBLE
}

/** Shows [dialog] when it is a dialog screen. */
fun ToolbarActivity.showDialog(dialog: Fragment, allowStateLoss: Boolean) = (dialog as? com.dorderio.core.fragment.DialogScreenFragment)?.let { showDialog(it, allowStateLoss) }

fun Fragment.showToast(resId: Int, color: Int? = null) = context?.toast(resId)

/**
 * Protects [pdf] with a password, or removes its password (the user types the current one): the
 * server writes the new PDF, which is then downloaded. A wrong password is refused by the server.
 */
fun UserPdfs.applySecurityAction(action: SecurityAction, pdf: Project, done: () -> Unit) {
    val activity = toolbarActivity() ?: return
    val field = EditText(activity).apply {
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        hint = getString(R.string.password)
    }
    AlertDialog.Builder(activity)
        .setTitle(if (action == SecurityAction.PROTECT) R.string.protect_pdf else R.string.unlock_pdf)
        .setView(field)
        .setNegativeButton(android.R.string.cancel, null)
        .setPositiveButton(android.R.string.ok) { _, _ ->
            val password = field.text.toString()
            if (password.isEmpty()) return@setPositiveButton activity.toast(R.string.please_enter_password).let {}
            setProgressVisibility(View.VISIBLE)
            activity.securePdf(action, pdf, password) { status ->
                setProgressVisibility(View.GONE)
                when (status) {
                    200 -> done()
                    403 -> activity.toast(R.string.incorrect_password)
                    else -> activity.toast(R.string.terrible_failure)
                }
            }
        }
        .show()
}
