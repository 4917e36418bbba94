package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.dorderio.app.activity.UnlockSchedulerActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.model.ProcessingStatus
import com.dorderio.app.model.TeamMember
import com.dorderio.app.network.FirestarterK
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.gson
import com.dorderio.core.util.alertBuilder
import com.dorderio.core.util.toast
import com.dorderio.menus.R
import config.ApiEndpoint
import config.AppStrings
import model.ScheduledPost
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

// The scheduler and PDF plan checks, the user's workspaces and their members, and the scheduled
// posts, as the schedule, team and notification screens read them.

/** The scheduler is part of Pro, or of a scheduler plan the server grants as a role. */
fun isSchedulerUnlocked(): Boolean = isPro || hasRole("scheduler")
val schedulerUnlocked: Boolean get() = isSchedulerUnlocked()
val proUnlocked: Boolean get() = isPro

/** PDF tools come with Pro or a PDF plan. */
val hasPdfAccess: Boolean get() = isPro || hasRole("pdf")

/** Opens the scheduler's unlock screen (request 6003); [reason] is kept for the upgrade's analytics. */
fun Activity?.unlockFeature(reason: String) {
    this?.startActivityForResult(Intent(this, UnlockSchedulerActivity::class.java).putExtra("reason", reason), 6003)
}

/** The active company, whose workspaces and designs the team screens show. */
val activeCompanyIdBase: Long get() = companyId()

/** The language invitations are written in. */
val languageCode: String? get() = Locale.getDefault().language.takeIf { it.isNotEmpty() }

/** The workspaces the server reported under the active company. */
val userWorkspaces: List<Cache.Company>
    get() = Cache.companies.orEmpty().filter { it.id != activeCompanyIdBase && it.json?.optLong("parent_company") == activeCompanyIdBase }

val sharedWorkspaceIds: List<Long> get() = userWorkspaces.map { it.id }

/**
 * Reloads the members of the user's company and of its shared workspaces into Cache.teamMembers,
 * then calls [cb] with success, the last status and the companies read.
 */
fun Context.updateCompanies(cancelIfActive: Boolean = false, cb: (Boolean, Int, List<Long>) -> Unit) {
    val ids = (listOfNotNull(userCompanyId) + sharedWorkspaceIds).distinct()
    var pending = ids.size
    var ok = true
    var lastStatus = 200
    if (pending == 0) { cb(false, 0, ids); return }
    ids.forEach { id ->
        FirestarterK<Any?>(this, "brand/companies/$id/memberships", env = ApiEndpoint.url(), cb = { r ->
            val array = r.data as? JSONArray
            if (array != null) Cache.teamMembers[id] = (0 until array.length()).map { teamMember(array.getJSONObject(it), id) }.toMutableList()
            else { ok = false; lastStatus = r.status }
            if (--pending == 0) cb(ok, lastStatus, ids)
        })
    }
}

private fun teamMember(json: JSONObject, companyId: Long): TeamMember {
    val details = json.optJSONArray("details") ?: JSONArray()
    val email = (0 until details.length()).map { details.getJSONObject(it) }.firstOrNull { it.optString("type") == "email" }?.optString("content")
    return TeamMember(json.optLong("id"), json.optLong("company_id", companyId), json.optLong("user").takeIf { it != 0L },
        json.optString("name").takeIf { it.isNotEmpty() }, email ?: json.optString("email"), null,
        json.optBoolean("is_accepted"), json.optString("status").takeIf { it.isNotEmpty() })
}

/** Fetches the user's scheduled posts ([filters] such as "design_id=…"; all of them are cached); null on failure. */
fun fetchScheduledPosts(activity: Context?, force: Boolean, filters: Array<String> = arrayOf(), cb: (Set<ScheduledPost>?) -> Unit) {
    FirestarterK<Any?>(activity, "schedulepost/fetch" + (if (filters.isEmpty()) "" else filters.joinToString("&", "?")),
        env = ApiEndpoint.url(), cb = { r ->
            val array = r.data as? JSONArray
            val posts = array?.let { scheduledPosts(it) }
            // The whole list (no filters) is what the schedule shows: it is kept in the cache.
            if (posts != null && filters.isEmpty()) Cache.scheduledPosts = posts.sortedWith(common.PostComparator()).toMutableList()
            cb(posts)
        })
}

/**
 * The server sends one row per network and time (id, schedule_time in UTC, network, target_id,
 * posted ...); rows of the same page with the same caption and text make one post.
 */
private fun scheduledPosts(rows: JSONArray): Set<ScheduledPost> {
    val format = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }
    val all = (0 until rows.length()).mapNotNull { rows.optJSONObject(it) }
    return all.groupBy { listOf(it.optString("project_id"), it.optLong("page_id"), it.optString("caption"), it.optString("text"), it.optString("posted")) }.values.map { group ->
        val first = group.first()
        fun target(row: JSONObject) = model.SocialTarget(
            App.values().firstOrNull { it.name.equals(row.optString("network"), true) } ?: App.THIS,
            row.optString("target_id"), row.optString("target_name"), networkName = row.optString("network"))
        fun date(row: JSONObject) = row.optString("schedule_time").takeIf { it.isNotEmpty() }?.let { runCatching { format.parse(it) }.getOrNull() }
        ScheduledPost(
            group.associate { (target(it) to (date(it) ?: java.util.Date(0L))) to it.optString("id") },
            group.map(::target).distinct(), group.mapNotNull(::date).toSet(), null,
            first.optString("title").ifEmpty { null }, first.optString("caption"), first.optString("text").ifEmpty { null },
            first.optLong("created"), first.optString("type").ifEmpty { null }, first.optString("project_id").ifEmpty { null },
            first.optLong("page_id"), null, first.optString("posted").let { it == "1" || it == "true" }, first.optBoolean("auto_post", true)
        ).apply {
            failed = group.any { it.optString("failed").let { f -> f == "1" || f == "true" } }
            imageUrl = first.optString("image_url").ifEmpty { null }
            first.optLong("last_modified").takeIf { it > 0L }?.let { lastModified = it }
        }
    }.toSet()
}

@JvmName("fetchScheduledPostsFrom")
fun Context.fetchScheduledPosts(force: Boolean, filters: Array<String>, cb: (Set<ScheduledPost>?) -> Unit) = fetchScheduledPosts(this, force, filters, cb)

/**
 * Tells the user about finished PDF jobs once (marking them notified in the stored status);
 * returns whether a job still runs, so polling goes on.
 */
fun notifyPdfStatus(activity: ToolbarActivity, importStatus: ProcessingStatus?, convertStatus: ProcessingStatus?, inApp: Boolean): Boolean {
    listOf("prefsKeyPdfImportStatus" to importStatus, "prefsKeyConvertStatus" to convertStatus).forEach { (key, status) ->
        if (status != null && status.state != ProcessingStatus.STATE_PROCESSING && !status.notified) {
            if (inApp) activity.toast(if (status.state == ProcessingStatus.STATE_DONE) R.string.done else R.string.unfortunately_an_error_has_occurred_please_try_again_etc)
            status.notified = true
            userPrefs().edit().putString(key, gson.toJson(status)).apply()
        }
    }
    return listOfNotNull(importStatus, convertStatus).any { it.state == ProcessingStatus.STATE_PROCESSING }
}

/** Offers to try again after a failed request. */
fun Activity.showDialogWithRetry(retry: () -> Unit) {
    alertBuilder(this) {
        message = getString(R.string.unfortunately_an_error_has_occurred_please_try_again_etc)
        positiveButton(R.string.retry) { retry() }
        negativeButton(android.R.string.cancel)
    }.show()
}

/** Writes to support with the data [append] adds. */
fun Activity.contactSupport(append: (JSONObject) -> Unit) {
    startActivity(Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:" + AppStrings.supportEmail)).putExtra(Intent.EXTRA_TEXT, JSONObject().also(append).toString()))
}
