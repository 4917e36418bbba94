package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.dorderio.app.model.ProcessingStatus
import com.dorderio.app.model.Project
import com.dorderio.app.model.getConversionData
import com.dorderio.app.model.setConversionData
import com.dorderio.app.network.FirestarterK
import com.dorderio.core.base.formatString
import com.dorderio.core.base.gson
import com.dorderio.menus.R
import config.ApiEndpoint
import org.json.JSONObject

// What the notifications inbox opens and reads: profiles, designs and PDF jobs.

/** Opens the profile of the user [userId]. */
fun Activity.navigateToAProfileWithId(userId: String) {
    startActivity(Intent().setClassName(this, "com.dorderio.app.activity.main.ProfileActivity").putExtra("itemId", userId.toLongOrNull() ?: return))
}

/** Opens [project] in the viewer. */
fun Activity.viewProject(project: Project) {
    startActivity(Intent().setClassName(this, "com.dorderio.app.activity.main.ViewerActivity").putExtra("argProject", gson.toJson(project)))
}

/** Loads the design [projectId] of the active company; null when it cannot be read. */
fun fetchProject(context: Context?, projectId: String?, cb: (Project?) -> Unit) {
    FirestarterK<Any?>(context, "brand/companies/${companyId()}/designs/$projectId", env = ApiEndpoint.url(), cb = { r ->
        cb((r.data as? JSONObject)?.let { runCatching { gson.fromJson(it.toString(), Project::class.java) }.getOrNull() })
    })
}

/** The stored import job, when it is the one of [projectId]. */
private fun importStatus(projectId: String): ProcessingStatus? =
    userPrefs.getString("prefsKeyPdfImportStatus", null)?.takeIf { it != "{}" }
        ?.let { runCatching { gson.fromJson(it, ProcessingStatus::class.java) }.getOrNull() }?.takeIf { it.projectId == projectId }

/** The PDF the import job of [projectId] reads, while that job is the stored one. */
fun pdfUrlForProjectId(projectId: String): String? = importStatus(projectId)?.url

/**
 * A notification reports the end ([action] "parsed" or "failed") of the import job [status] for
 * [projectId]: the stored job is updated. True when it changed (its push notice can go).
 */
@Suppress("UNUSED_PARAMETER")
fun handleImportStatus(context: Context, status: ProcessingStatus, projectId: String, action: String?, flags: Int): Boolean {
    if (status.projectId != projectId || status.state != ProcessingStatus.STATE_PROCESSING) return false
    status.state = when (action) {
        "parsed" -> ProcessingStatus.STATE_DONE
        "failed" -> ProcessingStatus.STATE_FAILED
        else -> return false
    }
    userPrefs.edit().putString("prefsKeyPdfImportStatus", gson.toJson(status)).apply()
    return true
}

/** Where the data of a finished conversion ([link] of its notification) is read. */
fun conversionDataUrlFor(link: String): String = if (Uri.parse(link).isAbsolute) link else ApiEndpoint.url() + link.trimStart('/')

/** The inbox line of a finished conversion: its file name once its data is known. */
fun conversionText(url: String): String {
    val name = getConversionData(url)?.let { runCatching { JSONObject(it).optString("name") }.getOrNull() }?.takeIf { it.isNotEmpty() }
    return formatString(R.string.successfully_imported_s, name ?: "PDF")
}

/** Reads a conversion's data (cached unless [force]), then calls [cb]. */
fun fetchConversionData(context: Context?, url: String, force: Boolean, cb: () -> Unit) {
    if (!force && getConversionData(url) != null) return cb()
    FirestarterK<Any?>(context, url, env = "", cb = { r ->
        r.data?.let { setConversionData(url, it.toString()) }
        cb()
    })
}

/** Opens the converted file of the conversion whose data is at [url]. */
fun openConversion(context: Context, url: String) {
    val file = getConversionData(url)?.let { runCatching { JSONObject(it).optString("url") }.getOrNull() }?.takeIf { it.isNotEmpty() } ?: url
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(file)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
