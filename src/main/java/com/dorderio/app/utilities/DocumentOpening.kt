package com.dorderio.app.utilities

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.webkit.MimeTypeMap
import androidx.fragment.app.Fragment
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.network.ConvertToPdfService
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.createIntent
import com.dorderio.core.util.startServiceCompat
import com.dorderio.core.util.toast

/** PDF pages are rendered with android.graphics.pdf.PdfRenderer, present from Lollipop. */
fun isPdfEditingSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP

/** Shows the PDF at [uri] in a viewer app. */
fun ToolbarActivity.openPdf(uri: Uri, via: String, folderId: Long? = null) {
    Analytics.track("Open PDF", mapOf("via" to via, "folder" to folderId))
    val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    startActivity(Intent.createChooser(intent, null))
}

/** Uploads and imports the PDF at [uri] as an editable design (fonts it lacks go to the user first), then opens it in the editor. */
fun ToolbarActivity.openPdfEditor(uri: Uri, via: String, folderId: Long? = null) {
    Analytics.track("Edit PDF", mapOf("via" to via))
    importPdf(uri, via, "Edit PDF", folderId ?: 0L) { project ->
        startActivity(Intent().setClassName(this, "com.dorderio.app.activity.main.DesignEditorActivity").putExtra("argProject", com.dorderio.core.base.gson.toJson(project)))
    }
}

/** Sets [password] on a PDF design (the server writes the protected PDF, which is downloaded); an existing one is kept unless [replace]; [open] opens it after. */
fun ToolbarActivity.protectPdf(project: Project, password: String, replace: Boolean, open: Boolean) {
    if (!replace && project.password.isNotEmpty()) return
    securePdf(com.dorderio.app.model.SecurityAction.PROTECT, project, password) { status ->
        if (status != 200) return@securePdf toast(com.dorderio.menus.R.string.terrible_failure).let {}
        project.password = password
        Event("cmdProjectUpdated", project.encodedId, data = project).post()
        if (open) Event("cmdOpenProject", project.encodedId, data = project).post()
    }
}

/**
 * Sends [pdf] to the server's pdf/protect (or pdf/unlock, with its current [password]) and downloads
 * the PDF it writes; [done] gets 200 then, else the server's status (403: wrong password).
 */
fun ToolbarActivity.securePdf(action: com.dorderio.app.model.SecurityAction, pdf: Project, password: String, done: (Int) -> Unit) {
    pdfUrlFor(pdf) { url ->
        if (url == null) return@pdfUrlFor done(0)
        val job = if (action == com.dorderio.app.model.SecurityAction.PROTECT) "pdf/protect" else "pdf/unlock"
        com.dorderio.app.network.FirestarterK<org.json.JSONObject>(this, job, org.json.JSONObject().put("url", url).put("password", password).toJsonBody()) { response ->
            val result = response.result?.optString("url")?.takeIf { it.isNotEmpty() }
            if (result != null) downloadPdfOf(result, pdf.title.ifEmpty { "document" } + ".pdf")
            done(if (result != null) 200 else response.status)
        }
    }
}

/**
 * Opens a picked document: office files, images and text go through ConvertToPdfService, a PDF is
 * imported ([importing]) or opened for editing. [onOpened] gets the file's extension.
 */
fun Fragment.convertAndOpenDocument(uri: Uri, via: String, importing: Boolean, folderId: Long?, onOpened: (String) -> Unit) {
    val activity = activity as? ToolbarActivity ?: return
    val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(activity.contentResolver.getType(uri))
        ?: uri.lastPathSegment?.substringAfterLast('.', "")?.lowercase().orEmpty()
    val format = when (extension) {
        "doc", "docx", "odt", "rtf" -> ConvertToPdfService.Format.DOC
        "xls", "xlsx", "ods", "csv" -> ConvertToPdfService.Format.XLS
        "ppt", "pptx", "odp" -> ConvertToPdfService.Format.PPT
        "png", "jpg", "jpeg", "webp", "gif", "bmp" -> ConvertToPdfService.Format.IMAGE
        "txt" -> ConvertToPdfService.Format.TEXT
        else -> null
    }
    when {
        format != null -> activity.startServiceCompat(
            activity.createIntent(ConvertToPdfService::class.java, "index" to format.ordinal, "argFolderId" to folderId).setData(uri)
        )
        importing -> activity.openPdfEditor(uri, via, folderId)
        else -> activity.openPdf(uri, via, folderId)
    }
    onOpened(extension)
}

/**
 * Loads the account's placeholders (name to its values) into Cache; [done] gets whether it worked
 * and the placeholders, or null on failure.
 */
fun android.app.Activity.fetchPlaceholders(done: (Boolean, Map<String, Collection<String>>?) -> Unit) {
    com.dorderio.app.network.FirestarterK<org.json.JSONObject>(this, "placeholders") { response ->
        val json = response.result
        if (response.status in 200..299 && json != null) {
            val values = mutableMapOf<String, MutableList<String>>()
            json.keys().forEach { key ->
                val array = json.optJSONArray(key)
                values[key] = MutableList(array?.length() ?: 0) { array!!.optString(it) }
            }
            com.dorderio.app.model.Cache.placeholderValues = values
            done(true, values)
        } else
            done(false, null)
    }
}

/**
 * Saves account set-up answers (a repeated key sends a list) as the user's details (PATCH
 * business/users/me "details"), keeps them in Cache.userDetails, then calls [onSuccess] or [onFailure].
 */
fun android.content.Context.updateUserDetails(vararg details: Pair<String, String>, onFailure: () -> Unit, onSuccess: () -> Unit) {
    val grouped = details.groupBy({ it.first }, { it.second })
    val json = org.json.JSONObject()
    grouped.forEach { (key, values) -> json.put(key, org.json.JSONArray(values)) }
    updateUser("details" to json) { result ->
        if (result == null) onFailure()
        else {
            val cached = com.dorderio.app.model.Cache.userDetails ?: mutableMapOf()
            grouped.forEach { (key, values) -> cached[key] = values.toMutableList() }
            com.dorderio.app.model.Cache.userDetails = cached
            onSuccess()
        }
    }
}
