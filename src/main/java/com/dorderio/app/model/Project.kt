/*
 * Models a design project read from server JSON by Gson, and also raw PDF projects that
 * createFromUrl rebuilds from user preferences keyed by URL and file path. Derived properties
 * combine the server flags with the current user's rights to decide sharing, editing and which
 * delete dialog to offer. Server calls go through FirestarterK callbacks, which hide the
 * activity's progress and update or drop the cached project. Missing page images are requested
 * with generateJpegOnTheFly and then polled in the background. The companion's pendingPings map is
 * shared by every instance and marks the URLs already claimed, so each URL is polled by one caller
 * at a time.
 */
package com.dorderio.app.model

import android.content.Context
import android.content.Intent
import android.graphics.RectF
import android.os.SystemClock
import androidx.appcompat.app.AlertDialog
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.canEditDesigns
import com.dorderio.app.utilities.canEditPdfs
import com.dorderio.app.utilities.companyId
import com.dorderio.app.utilities.currentUserId
import com.dorderio.app.utilities.fetchUserAccount
import com.dorderio.app.utilities.filterObjects
import com.dorderio.app.utilities.handleRequestFailure
import com.dorderio.app.utilities.hasSharePermission
import com.dorderio.app.utilities.isRestrictedUser
import com.dorderio.app.utilities.ping
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.test.projects
import com.dorderio.app.utilities.toJsonBody
import com.dorderio.app.utilities.toastError
import com.dorderio.app.utilities.usesCustomService
import com.dorderio.app.utilities.withImageSize
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.createAlert
import com.dorderio.core.util.doInBackground
import com.dorderio.core.util.fromJson
import com.dorderio.core.util.toJson
import com.dorderio.core.util.toast
import com.dorderio.core.util.withAnalytics
import com.dorderio.menus.R
import com.google.android.gms.common.annotation.KeepName
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import config.AppStrings
import com.dorderio.core.base.isFlagSet as readBoolean
import com.dorderio.core.base.longValue as readLong
import com.dorderio.core.util.readObject
import com.dorderio.core.base.getString as readString
import com.dorderio.core.base.removePref as removeKey
import com.dorderio.core.base.resString
import com.dorderio.core.base.set as writeBoolean
import com.dorderio.core.base.set as writeString
import config.ApiEndpoint
import com.dorderio.app.model.Item
import entities.ItemExtra
import com.dorderio.app.model.LayoutFormat
import pages.Page
import entities.Permission
import com.dorderio.core.util.copyToClipboard
import com.dorderio.core.util.logDebug as logD
import com.dorderio.core.util.logException
import com.dorderio.core.util.logThrowable
import okhttp3.FormBody
import org.json.JSONArray
import org.json.JSONObject
import prefsutils.prefString
import com.dorderio.app.network.ApiResponse
import com.dorderio.core.util.encodeUrl
import com.dorderio.core.util.isPdfUrl
import kotlin.text.orEmpty as valueOrEmpty
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

class Project : Item {
    /**
     * Numeric server id, used in the permissions URLs; design URLs, viewer links and image paths
     * use encodedId instead.
     */
    @SerializedName("id")
    var id = 0L

    /** This project as JSON (what screens pass each other in "argProject"). */
    fun toJsonString(): String = com.google.gson.Gson().toJson(this)

    @SerializedName("folder")
    override var folderId = 0L

    /**
     * Transient fields are skipped by Gson, so sortIndex and extraData never reach the JSON that
     * screens pass each other.
     */
    @Transient
    override var sortIndex: Int? = null

    @Transient
    override var extraData: ItemExtra? = null

    /**
     * Gson sets fields by reflection and can store null despite the non-null type when "name" is
     * null in the JSON; the getter turns that null into "" on first read. description, encodedId,
     * masterBucket, path and password use the same guard.
     */
    @SerializedName("name")
    override var title: String = ""
        get() {
            if (field == null)
                field = ""
            return field
        }

    @SerializedName("format")
    var format: String? = null

    @SerializedName("project_format")
    var projectFormat: LayoutFormat? = null

    @SerializedName("created_by_id")
    var createdById: Long? = null

    @SerializedName("created_at")
    var createdAt: Long = 0

    @SerializedName("updated_at")
    var updatedAt: Long = 0

    /**
     * Without SerializedName, Gson uses the field name itself as the JSON key, so renaming this
     * field changes the stored JSON.
     */
    @KeepName
    var mustReload: Boolean = false

    @SerializedName("permissions")
    var permissions: MutableList<Permission>? = null

    @KeepName
    var originalPath: String? = null

    @KeepName
    var otherAdmins: Boolean = false

    @SerializedName("apply_animation_all_pages")
    var applyAnimationAllPages: Boolean = false

    @SerializedName("apply_duration_all_pages")
    var applyDurationAllPages: Boolean = false

    /**
     * Same null guard as title; the setter is private, so callers change the list in place instead
     * of replacing it.
     */
    @SerializedName("pages")
    var pages = mutableListOf<Page>()
        get() {
            if (field == null)
                field = mutableListOf()
            return field
        }
        private set

    @SerializedName("is_public")
    var isPublic: Boolean = false

    @KeepName
    var rawPdf: Boolean = false

    @SerializedName("is_sharable")
    var isSharable: Boolean = false

    @KeepName
    var slug: RectF? = null

    @KeepName
    var bleed: RectF? = null

    @SerializedName("is_team_shared")
    var isTeamShared: Boolean = false

    /**
     * Neither public nor team shared; the delete dialogs offer the make-private button only while
     * this is false.
     */
    val isPrivate: Boolean
        get() = !isPublic && !isTeamShared

    @SerializedName("is_printable")
    var isPrintable: Boolean? = null

    /**
     * All four must hold: the server marks it sharable, the user is unrestricted or has share
     * permission, it is not a raw PDF, and the current user owns it.
     */
    val canShare: Boolean
        get() = isSharable && (!isRestrictedUser() || hasSharePermission()) && !rawPdf && isOwnedByCurrentUser

    @SerializedName("has_missing_fonts")
    var hasMissingFonts: Boolean? = null

    @SerializedName("has_missing_format")
    var hasMissingFormat: Boolean? = null

    @KeepName
    var warnOfNonApprovedAdmins: Boolean = false

    /**
     * Null flags count as no problem; only an explicit true from the server does.
     */
    val hasProblems: Boolean get() = isBroken == true || isBeingProcessed == true || hasMissingFormat == true || hasMissingFonts == true

    @SerializedName("is_being_processed")
    var isBeingProcessed: Boolean? = null

    @SerializedName("is_broken")
    var isBroken: Boolean? = null

    @SerializedName("is_pdf")
    var isPdf = false

    /**
     * A null creator counts as owned, so projects without created_by_id get the owner's share and
     * delete paths.
     */
    val isOwnedByCurrentUser: Boolean
        get() = createdById == null || createdById == currentUserId()

    /**
     * && binds tighter than ||, so design rights alone are enough, and PDF-based projects are also
     * editable with PDF rights alone.
     */
    val isEditable: Boolean
        get() = canEditDesigns() || isPdf && canEditPdfs()

    val isNotRawPdf: Boolean
        get() = !rawPdf

    /**
     * templateId stays -1 unless the JSON carries "template"; isTemplate additionally requires the
     * custom service, hasTemplate does not.
     */
    val isTemplate: Boolean
        get() = usesCustomService() && templateId != -1L

    val hasTemplate: Boolean
        get() = templateId != -1L

    val hasBleedAndSlug: Boolean
        get() = findProjectFormat() != null && bleed != null && slug != null

    @SerializedName("description")
    var description: String = ""
        get() {
            if (field == null)
                field = ""
            return field
        }

    val pageCount: Int
        get() = pages.size

    @SerializedName("encoded_id")
    var encodedId: String = ""
        get() {
            if (field == null)
                field = ""
            return field
        }

    @SerializedName("viewer_url")
    var viewerUrl = ""

    @SerializedName("master_bucket")
    var masterBucket: String = ""
        get() {
            if (field == null)
                field = ""
            return field
        }

    /**
     * -1 means no template; the setter is private, so only Gson fills this.
     */
    @SerializedName("template")
    var templateId = -1L
        private set

    @KeepName
    var path: String = ""
        get() {
            if (field == null)
                field = ""
            return field
        }

    @KeepName
    var password: String = ""
        get() {
            if (field == null)
                field = ""
            return field
        }

    /** Flag stored in the user preferences for projects created without being opened in the editor */
    var wasCreatedWithoutOpening: Boolean
        get() = !rawPdf && prefs.readBoolean("userPrefsKeyProjectCreatedWithoutOpening_$encodedId")
        set(value) {
            // The flag is keyed by encodedId. Setting false removes the key rather than storing
            // false, and the getter reports false for raw PDFs whatever is stored.
            if (value)
                prefs.writeBoolean("userPrefsKeyProjectCreatedWithoutOpening_$encodedId", value)
            else
                prefs.removeKey("userPrefsKeyProjectCreatedWithoutOpening_$encodedId")
        }

    /**
     * Priority: a viewerUrl from the server, then for raw PDFs the encodedId (the source URL or
     * path set by createFromUrl), otherwise a built viewer link.
     */
    val shareUrl get() = if (viewerUrl.isNotEmpty()) viewerUrl else if (rawPdf) encodedId else buildViewerUrl()

    fun buildViewerUrl() = if (rawPdf) "" else "${(if (usesCustomService()) ApiEndpoint.active.customWebUrl() else ApiEndpoint.active.webUrl()).replace("//", "//viewer.")}$encodedId"

    /**
     * The last dot-separated part of masterBucket picks the format: "media.example.org" uses the
     * "org" entry, which is filled with the whole bucket name, followed by "/877/", encodedId, the
     * URL-encoded page id and ".jpg". getValue throws for an unknown key, and an empty bucket
     * leaves no part, so last() throws.
     */
    fun buildImageUrl(pageId: Long) = String.format(
        AppStrings.bucketUrlFormats.getValue(masterBucket.split('.').dropLastWhile { it.isEmpty() }.last()),
        masterBucket
    ) + "/877/" + encodedId + "/" + "$pageId".encodeUrl() + ".jpg"

    /**
     * An explicit projectFormat wins. Otherwise it searches the pages from the end for one whose
     * format id is a key in Cache.formats and returns that cached entry, or null when no page
     * matches.
     */
    fun findProjectFormat(): LayoutFormat? =
        this.projectFormat ?: pages.findLast { page ->
            Cache.formats.any { it.key == page.formatId(this, true) }
        }?.let { page ->
            Cache.formats.firstOrNull { it.key == page.formatId(this, true) }
        }

    /** Walks the pages from the last one; without a cached match the format of the first page is returned */
    fun resolveFormat(): String? {
        // Unlike findProjectFormat, this ignores projectFormat and returns an id. Example: with
        // pages A, B and C where only A's id is cached, C and B fail the check and the loop ends
        // on A.
        var resolved = format
        if (resolved == null) {
            for (page in pages.asReversed()) {
                resolved = page.formatId(this, true)
                if (resolved != null && Cache.formats.any { it.key == resolved })
                    break
            }
        }
        return resolved
    }

    /**
     * The first page's image at the "/877/" size, or null when there are no pages.
     */
    val coverImageUrl: String? get() = pages.firstOrNull()?.urlForSize("/877/")

    /**
     * Returns null when pages is empty, because the coverImageUrl fallback also reads the first
     * page.
     */
    fun getPageValue(key: String): String? {
        val page = pages.firstOrNull()
        return if (page != null) page.urlForSize(key) else coverImageUrl?.let { withImageSize(it, key) }
    }

    val hasImagePages: Boolean
        get() = pages.any { it.image != null || it.imageFile != null }

    /**
     * Equal for the same instance, for the same encodedId (including two empty ones), or for two
     * raw PDFs with the same path.
     */
    override fun equals(other: Any?): Boolean =
        this === other || encodedId == (other as? Project)?.encodedId ||
            rawPdf && other is Project && other.rawPdf && path == other.path

    /**
     * Raw PDFs hash by path, all others by encodedId.
     */
    override fun hashCode(): Int = if (rawPdf) path.hashCode() else encodedId.hashCode()

    /** `true` if [timestamp] (in seconds) is unknown or more than [minValue] minutes ago */
    private fun isOlderThanMinutes(timestamp: Long, minValue: Float): Boolean {
        var result = true
        // A timestamp of 0 or less counts as unknown and leaves the result true.
        if (timestamp > 0) {
            val diff = (System.currentTimeMillis() / 1000 - timestamp).toFloat()
            logD("diff: $diff")
            val diffInMins = diff / 60
            logD("diff in mins: $diffInMins")

            // Example: a timestamp 150 s ago gives 2.5 minutes, which is over 2, so the result is
            // true; exactly 2 minutes or a future timestamp gives false.
            if (!(diffInMins > minValue))
                result = false
        }
        return result
    }

    /**
     * pageNumber is 1-based. With a page, it claims the page URL, asks for a JPEG when the page is
     * over 2 minutes old or was created without opening, and polls through waitForImage. Without a
     * page, only page 1 is handled, through the cover image; other numbers do nothing.
     */
    fun pingAndNotifyForProjectPage(context: Context, pageNumber: Int = 1, page: Page? = pages.getOrNull(pageNumber - 1)) {
        if (page != null) {
            val imagePath = page.url

            // putIfAbsent returns null only for the first caller, so a URL already claimed is not
            // polled twice. Only a successful wait removes the entry, so after a timed-out wait
            // the URL stays claimed.
            if (pendingPings.putIfAbsent(imagePath, true) == null) {
                logD("ABOUT TO PING FOR MISSING IMAGE $imagePath")
                if (isOlderThanMinutes(page.timestamp, 2f) || wasCreatedWithoutOpening)
                    generateJpegOnTheFly(context, pageNumber)

                var contextRef: Context? = context
                doInBackground {
                    contextRef?.let { ctx ->
                        pendingPings[imagePath] = true
                        if (waitForImage(ctx, page, imagePath, pageNumber, 0))
                            pendingPings.remove(imagePath)
                    }
                    contextRef = null
                }
            }
        } else if (pageNumber == 1) {
            // The literal string "null" is treated like a missing cover URL.
            var imagePath = coverImageUrl
            if (imagePath != null && imagePath != "null") {
                if (pendingPings.putIfAbsent(imagePath, true) != null)
                    return
            } else {
                // No cover URL yet, fall back to the first page's image
                imagePath = pages.firstOrNull()?.url
                if (imagePath != null) {
                    if (pendingPings.putIfAbsent(imagePath, true) != null)
                        return
                    // In this fallback, page 1 is requested at once; the age check below may
                    // request it a second time.
                    generateJpegOnTheFly(context, 1)
                }
            }

            logD("ABOUT TO PING FOR MISSING IMAGE $imagePath")

            // Unless the project was created without opening, page 1 is generated only when
            // createdAt is unknown or over 3 minutes old; created 90 s ago gives 1.5 minutes and
            // no request.
            if (!wasCreatedWithoutOpening) {
                var generate = true
                if (createdAt > 0) {
                    val diff = (System.currentTimeMillis() / 1000 - createdAt).toFloat()
                    logD("diff: $diff")
                    val diffInMins = diff / 60
                    logD("diff in mis: $diffInMins")

                    generate = diffInMins > 3
                }
                if (generate)
                    generateJpegOnTheFly(context, 1)
            } else {
                generateJpegOnTheFly(context, 1)
            }

            // This is a single ping rather than the waitForImage loop; if it fails, the URL stays
            // claimed.
            doInBackground {
                imagePath?.let { path ->
                    pendingPings[path] = true
                    if (ping(path))
                        pendingPings.remove(path)
                }
            }
        }
    }

    /**
     * Pings [imagePath] every 5 seconds while it is pending, at most 10 times.
     * @return `true` if the image became available or the ping was not pending
     */
    fun waitForImage(context: Context, page: Page, imagePath: String, pageNumber: Int, iterations: Int): Boolean {
        // Returns false at once when the URL is no longer marked, for example after
        // cancelPingForPage removed it, which ends the loop between sleeps.
        if (pendingPings[imagePath] != true) return false

        logD("Check cycle: $iterations, image: $imagePath")
        // At most 10 checks 5 s apart, so about 50 s in all. On the fourth check (iterations 3),
        // the JPEG is requested again if the page is over 3 minutes old.
        return if (iterations < 10) {
            if (iterations == 3 && isOlderThanMinutes(page.timestamp, 3f)) {
                generateJpegOnTheFly(context, pageNumber)
            }

            if (ping(imagePath)) {
                true
            } else {
                // SystemClock.sleep blocks the calling thread, so this loop must run off the main
                // thread, as the doInBackground call above does.
                SystemClock.sleep(5000)
                waitForImage(context, page, imagePath, pageNumber, iterations + 1)
            }
        } else {
            false
        }
    }

    /**
     * Removing the sized URLs makes a running waitForImage stop at its next check. removed holds
     * only the last remove's result, so the log line depends on that key alone.
     */
    fun cancelPingForPage(pageNumber: Int = 1, page: Page? = pages.getOrNull(pageNumber - 1)) {
        val removed: Boolean? =
            if (page != null) {
                pendingPings.remove(withImageSize(page.url, "/344/"))
                pendingPings.remove(withImageSize(page.url, "/877/"))
                pendingPings.remove(withImageSize(page.url, "/1754/"))
            } else if (pageNumber == 1) {
                coverImageUrl?.let { imagePath ->
                    pendingPings.remove(imagePath)
                    pendingPings.remove(withImageSize(imagePath, "/344/"))
                }
            } else
                false

        if (removed == true)
            logD("PING CANCELLED FOR ${page?.url ?: coverImageUrl}")
    }

    /**
     * On the standard service with async set, a known link is copied directly; otherwise a link is
     * requested from the server and stored. Without async, or on the custom service, the built
     * viewer URL is copied without any request.
     */
    fun copyLinkToClipboard(activity: ToolbarActivity, async: Boolean) {
        if (!usesCustomService() && async) {
            if (shareUrl != buildViewerUrl()) {
                activity.copyToClipboard(shareUrl, title, R.string.project_link_copied_to_clipboard, R.string.error)
            } else {
                // A weak reference, so the pending request does not keep a closed activity alive;
                // the result is used only if the activity still exists.
                val activityRef = WeakReference(activity)
                activity.showProgress(R.string.processing)
                FirestarterK(activity, "generatelink",
                    FormBody.Builder().add("id", encodedId).build()
                ) { result: ApiResponse<String> ->
                    if (result.status != 200 && !result.success) {
                        // This is logged only when the status is not 200 and success is also
                        // false.
                        logException(Exception("Failed to generate private link for pid: $encodedId, status: ${result.status}, result: ${result.result}"))
                    } else {
                        // A null result leaves viewerUrl unchanged and leads to the error toast
                        // below.
                        result.result?.let {
                            viewerUrl = it
                            activityRef.get().updateCachedProject(this)
                        }
                    }

                    val currentActivity = activityRef.get()
                    // also hides the progress before isIdle is negated, so the progress is hidden
                    // either way, while the copy or toast happens only when the activity is not
                    // idle.
                    if (currentActivity != null && !currentActivity.isIdle.also { currentActivity.hideProgress() }) {
                        if (result.result != null) {
                            // shareUrl now returns the viewerUrl just stored.
                            activityRef.get()?.copyToClipboard(shareUrl, title, R.string.project_link_copied_to_clipboard, R.string.error)
                        } else {
                            activityRef.get().toastError()
                        }
                    }
                }
            }
        } else {
            // For raw PDFs buildViewerUrl is "", so an empty string is copied.
            activity.copyToClipboard(buildViewerUrl(), title, R.string.project_link_copied_to_clipboard, R.string.error)
        }
    }

    /**
     * Returns the confirmation dialog. Owners on the standard service get one of three delete
     * variants; everyone else gets an archive dialog. Every positive button calls
     * deleteProjectOnServerAndFromFeed, which decides between deleting the design and removing the
     * user's own access.
     */
    fun deleteProject(activity: ToolbarActivity): AlertDialog {
        return (
            if (!usesCustomService() && isOwnedByCurrentUser) {
                when {
                    // otherAdmins is checked before warnOfNonApprovedAdmins, so when both are set,
                    // the remove dialog wins.
                    otherAdmins -> {
                        createAlert(activity,
                            R.string.therefore_you_cannot_delete_it_permanently_remove_yourself_q,
                            R.string.you_are_not_the_sole_creator
                        ) {
                            positiveButton(R.string.remove) {
                                deleteProjectOnServerAndFromFeed(activity)
                            }

                            if (!isPrivate) {
                                neutralButton(R.string.make_private) {
                                    makeProjectPrivateOnServer(activity)
                                }
                            }

                            negativeButton(android.R.string.cancel) {}
                        }
                    }
                    warnOfNonApprovedAdmins -> {
                        createAlert(activity,
                            R.string.one_or_more_co_desygners_has_not_confirmed_status,
                            R.string.please_note
                        ) {
                            positiveButton(R.string.action_delete) {
                                deleteProjectOnServerAndFromFeed(activity)
                            }

                            if (!isPrivate) {
                                neutralButton(R.string.make_private) {
                                    makeProjectPrivateOnServer(activity)
                                }
                            }

                            negativeButton(android.R.string.cancel) {}
                        }
                    }
                    else -> {
                        createAlert(activity,
                            R.string.project_deletion_is_permanent_are_you_sure_q,
                            R.string.delete_project_q
                        ) {
                            positiveButton(R.string.action_delete) {
                                deleteProjectOnServerAndFromFeed(activity)
                            }

                            // Only this default variant excludes raw PDFs from the make-private
                            // button.
                            if (!isPrivate && !rawPdf) {
                                neutralButton(R.string.make_private) {
                                    makeProjectPrivateOnServer(activity)
                                }
                            }

                            negativeButton(android.R.string.cancel) {}
                        }
                    }
                }
            } else {
                // Non-owners, and any user on the custom service, are offered archiving, which
                // still calls deleteProjectOnServerAndFromFeed.
                createAlert(activity,
                    R.string.would_you_like_to_archive_the_selected_project_q,
                    R.string.archive_project_q
                ) {
                    positiveButton(R.string.archive) {
                        deleteProjectOnServerAndFromFeed(activity)
                    }

                    negativeButton(android.R.string.cancel) {}
                }
            }
        ).withAnalytics(
            projects.button.delete.key,
            negativeAnalyticsId = projects.button.makePrivate.key
        )!!
    }

    /**
     * Owners delete the whole design by encodedId. Other users delete only their own permission
     * entry, looked up by the numeric id, so the project leaves their feed. Each path hides the
     * progress when it ends.
     */
    fun deleteProjectOnServerAndFromFeed(activity: ToolbarActivity) {
        activity.showProgress(R.string.processing)

        val currentUserId = currentUserId()

        if (isOwnedByCurrentUser) {
            FirestarterK(activity,
                String.format("brand/companies/%1\$s/designs/%2\$s", companyId(), encodedId),
                env = ApiEndpoint.active.brandApiUrl(),
                method = MethodType.DELETE
            ) { result: ApiResponse<Any> ->
                activity.hideProgress()

                // Only 204 counts as success; the project is then dropped from the activity's
                // cache.
                if (result.status == 204) {
                    activity.toast(R.string.finished)
                    activity.removeCachedProject(this)
                } else {
                    activity.handleRequestFailure()
                }
            }
        } else if (currentUserId != 0L) {
            // Not the creator: remove the current user's collaboration permission instead
            FirestarterK(activity,
                String.format("brand/companies/%1\$s/designs/%2\$d/permissions", companyId(), id),
                env = ApiEndpoint.active.brandApiUrl()
            ) { permissionsResult: ApiResponse<JSONArray> ->
                val collaborationPermissionId = permissionsResult.result
                    ?.filterObjects { it.optLong("user_id") == currentUserId }
                    ?.firstOrNull()
                    ?.optLong("id") ?: 0L

                // 0 means no permission lists the current user, or the list did not load; both end
                // as a failed request.
                if (collaborationPermissionId != 0L) {
                    FirestarterK(activity,
                        String.format("brand/companies/%1\$s/designs/%2\$d/permissions/%3\$d", companyId(), id, collaborationPermissionId),
                        JSONObject().put("id", collaborationPermissionId).toJsonBody(),
                        ApiEndpoint.active.brandApiUrl(),
                        method = MethodType.DELETE
                    ) { result: ApiResponse<Any> ->
                        activity.hideProgress()

                        if (result.status == 204) {
                            activity.toast(R.string.finished)
                            activity.removeCachedProject(this)
                        } else {
                            activity.handleRequestFailure()
                        }
                    }
                } else {
                    activity.hideProgress()
                    activity.handleRequestFailure()
                }
            }
        } else {
            // The user ID is not known yet, load the account and try again
            activity.fetchUserAccount { _, _ ->
                if (currentUserId() != 0L) {
                    // After the fetch the id is non-zero, so the retry takes one of the first two
                    // branches and cannot loop back here.
                    deleteProjectOnServerAndFromFeed(activity)
                } else {
                    activity.hideProgress()
                    activity.handleRequestFailure()
                }
            }
        }
    }

    /**
     * Clears both sharing flags on the server. The local flags change only on a 200, after which
     * isPrivate is true and the delete dialogs stop offering make private.
     */
    private fun makeProjectPrivateOnServer(activity: ToolbarActivity) {
        activity.showProgress(R.string.processing)

        FirestarterK(activity,
            String.format("brand/companies/%1\$s/designs/%2\$s", companyId(), encodedId),
            JSONObject()
                .put("is_public", false)
                .put("is_team_shared", false)
                .toJsonBody(),
            ApiEndpoint.active.brandApiUrl(),
            method = MethodType.PATCH
        ) { result: ApiResponse<JSONObject> ->
            activity.hideProgress()

            if (result.status == 200) {
                isPublic = false
                isTeamShared = false
                activity.toast(R.string.finished)
            } else {
                activity.handleRequestFailure()
            }
        }
    }

    // Members that callers written against other shapes of the class use
    /** Just created by this app session (opened in the editor without a server round trip) */
    @Transient
    var newlyCreated: Boolean = false

    var isNew: Boolean
        get() = newlyCreated
        set(value) { newlyCreated = value }

    var name: String
        get() = title
        set(value) { title = value }

    /**
     * isTeamShared's setter already compiles to setTeamShared, which this setter would also get,
     * so it is renamed to avoid the JVM signature clash.
     */
    @set:JvmName("setTeamSharedFlag")
    var teamShared: Boolean
        get() = isTeamShared
        set(value) { isTeamShared = value }

    val isRawPdf: Boolean get() = rawPdf

    fun projectId(): String = encodedId

    /** The design's numeric id on the server */
    val designId: Long get() = id

    val designs: List<Page> get() = pages

    /** The page thumbnails (344 px wide), in page order */
    val pageThumbUrls: List<String> get() = pages.map { it.urlForSize("/344/") }

    /** An entry for a project not created on the server yet (no encoded id) */
    val isPlaceholder: Boolean get() = encodedId.isEmpty()

    /** A PDF imported into an editable design, not a raw PDF kept as it is */
    fun isImported(): Boolean = isPdf && !rawPdf

    /** Another user's project that is shared with the current user */
    fun isShared(): Boolean = !isOwnedByCurrentUser

    fun set_printable(printable: Boolean) { isPrintable = printable }

    fun deleteFromServer(activity: ToolbarActivity) = deleteProjectOnServerAndFromFeed(activity)

    fun delete(activity: ToolbarActivity) = deleteProjectOnServerAndFromFeed(activity)

    /** Asks the server to render the JPEG of the given page */
    fun generateJpegOnTheFly(context: Context, pageNumber: Int) {
        // Fire-and-forget: the callback ignores the result. pageNumber is 1-based, as in
        // pingAndNotifyForProjectPage.
        FirestarterK<Any>(context, "design/generatejpegonthefly/$encodedId/$pageNumber") {}
    }

    companion object {
        fun deleteOnServerAndFromFeed(project: Project, activity: ToolbarActivity) = project.deleteProjectOnServerAndFromFeed(activity)

        /** A raw PDF project for a downloaded file named [fileName] */
        fun createFromUrlWithDefaults(url: String, fileName: String): Project = createFromUrl(url, fileName)

        /** Points the editor shortcut at the last edited project ([key], named [name]) */
        fun createLastEditedProject(context: Context, project: Project?, key: String?, name: String?) =
            createShortcut(context, project, key, name ?: project?.title ?: "")

        /** Image URLs that are currently being pinged */
        val pendingPings = ConcurrentHashMap<String, Boolean>()

        /**
         * Rebuilds a raw PDF project from preferences. For a PDF URL, the default path is the
         * stored local file path; otherwise it is the URL itself. originalPath "" means look up
         * the stored original path for path, null leaves it null, and any other value is kept.
         */
        fun createFromUrl(
            url: String,
            name: String = prefString("prefsKeyNameForUrl_", url, prefs),
            path: String = if (url.isPdfUrl) prefString("prefsKeyPdfFilePathForUrl_", url, prefs) else url,
            originalPath: String? = ""
        ): Project {
            val p = Project()
            val preferences = prefs
            val knownOriginalPath = if (originalPath != "") originalPath else preferences.getString("prefsKeyOriginalPathForPath_$path", null)
            var knownPath = path

            // Look for a stored PDF URL whose file has the given original path
            if (originalPath != null && originalPath.isNotEmpty()) {
                // If a stored URL's file has this original path, that file's path replaces
                // knownPath; the first match in the set wins.
                val pdfUrl = preferences.readObject("prefsKeyPdfUrls", object : TypeToken<Set<String>>() {})?.firstOrNull { url2 ->
                    preferences.readString("prefsKeyOriginalPathForPath_" + (if (url2.isPdfUrl) prefString("prefsKeyPdfFilePathForUrl_", url2, preferences) else url2)) == originalPath
                }
                if (pdfUrl != null)
                    knownPath = if (pdfUrl.isPdfUrl) prefString("prefsKeyPdfFilePathForUrl_", pdfUrl, preferences) else pdfUrl
            }

            // encodedId falls back to the path when url is empty. The title falls back to the file
            // name, so "/data/docs/menu.pdf" gives "menu.pdf".
            p.encodedId = url.takeIf { it.isNotEmpty() } ?: knownPath
            p.title = name.takeIf { it.isNotEmpty() } ?: File(knownPath).name
            p.path = knownPath
            p.originalPath = knownOriginalPath

            // Password and folder id are stored per file path, so they follow knownPath rather
            // than the URL.
            p.password = preferences.readString("prefsKeyPdfPasswordForPath_$knownPath").valueOrEmpty()
            p.folderId = preferences.readLong("prefsKeyPdfFolderIdForPath_$knownPath")

            try {
                // A stored "{}" is skipped. A parse failure is logged and leaves the field null,
                // so one bad entry does not stop format, bleed and slug from loading
                // independently.
                preferences.getString("prefsKeyPdfFormatForPath_$knownPath", null)?.takeIf { it != "{}" }?.let {
                    p.projectFormat = it.fromJson(object : TypeToken<LayoutFormat>() {})
                }
            } catch (e: Throwable) {
                logThrowable(6, e)
                p.projectFormat = null
            }

            try {
                preferences.getString("prefsKeyPdfBleedForPath_$knownPath", null)?.takeIf { it != "{}" }?.let {
                    p.bleed = it.fromJson(object : TypeToken<RectF>() {})
                }
            } catch (e: Throwable) {
                logThrowable(6, e)
                p.bleed = null
            }

            try {
                preferences.getString("prefsKeyPdfSlugForPath_$knownPath", null)?.takeIf { it != "{}" }?.let {
                    p.slug = it.fromJson(object : TypeToken<RectF>() {})
                }
            } catch (e: Throwable) {
                logThrowable(6, e)
            }

            // Set last, so every project built here compares and hashes by path.
            p.isPdf = true
            p.rawPdf = true

            return p
        }

        /**
         * A null key does nothing. The shortcut and stored name are touched only when the stored
         * name is missing or differs from the title (a null project always differs), so an
         * unchanged title leaves the shortcut alone. The key is written on every call. Failures
         * are only logged.
         */
        fun saveLastEditedProject(context: Context?, project: Project?, key: String?) {
            if (key == null)
                return

            try {
                val preferences = prefs
                if (!preferences.contains("prefsKeyLastEditedProjectName") || preferences.readString("prefsKeyLastEditedProjectName") != project?.title) {
                    if (context != null)
                        createShortcut(context, project, key)
                    if (project != null && context != null)
                        prefs.writeString("prefsKeyLastEditedProjectName", project.title)
                    else
                        prefs.removeKey("prefsKeyLastEditedProjectName")
                }
                prefs.writeString("prefsKeyLastEditedProject", key)
            } catch (e: Throwable) {
                logThrowable(6, e)
            }
        }

        /** Adds or updates the editor shortcut, or removes it when there is no [projectId] */
        fun createShortcut(context: Context, project: Project? = null, projectId: String? = project?.encodedId, title: String = project?.title ?: "") {
            // There is only one shortcut, with the fixed id "editor"; a null projectId removes it.
            if (projectId != null) {
                // The intent carries the whole project as JSON when there is one, otherwise just
                // its id.
                val intent = if (project != null)
                    r7.a_2.a(context, DesignEditorActivity::class.java, arrayOf("argProject" to project.toJson()))
                else
                    r7.a_2.a(context, DesignEditorActivity::class.java, arrayOf("argProjectId" to projectId))

                // The short label is the title when it is 1 to 10 characters long, otherwise the
                // edit string: "Menu" is used, "Summer Specials" is not.
                val shortcut = ShortcutInfoCompat.Builder(context, "editor")
                    .setIcon(IconCompat.createWithResource(context, R.drawable.ic_edit_accent_24dp))
                    .setShortLabel(if (title.isNotEmpty() && title.length <= 10) title else resString(R.string.edit))
                    .setLongLabel(title.takeIf { it.isNotEmpty() } ?: resString(R.string.edit))
                    .setIntent(intent.setAction(Intent.ACTION_VIEW))
                    .build()

                // Updates the shortcut when one with this id already exists, otherwise adds it.
                if (ShortcutManagerCompat.getDynamicShortcuts(context).any { it.id == shortcut.id })
                    ShortcutManagerCompat.updateShortcuts(context, listOf(shortcut))
                else
                    ShortcutManagerCompat.addDynamicShortcuts(context, listOf(shortcut))
            } else {
                ShortcutManagerCompat.removeDynamicShortcuts(context, listOf("editor"))
            }
        }
    }
}
