package com.dorderio.app.activity.main

import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.core.base.dp as dpToPx
import com.dorderio.core.base.dpToPxOrNull
import com.dorderio.core.base.formatString as formatRes
import com.dorderio.core.base.linkColor
import com.dorderio.core.base.resString as stringRes
import com.dorderio.core.util.withAlpha
import com.dorderio.app.Dorderio
import com.dorderio.app.DrawerItem
import com.dorderio.app.activity.SendPdfActivity
import com.dorderio.app.model.Event
import com.dorderio.app.model.cacheProject
import com.dorderio.app.model.getConversionData
import com.dorderio.app.model.updateFollowStatus
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.canImportPdf
import com.dorderio.app.utilities.conversionDataUrlFor
import com.dorderio.app.utilities.conversionText
import com.dorderio.app.utilities.fetchConversionData
import com.dorderio.app.utilities.fetchProject
import com.dorderio.app.utilities.handleEvent
import com.dorderio.app.utilities.handleImportStatus
import com.dorderio.app.utilities.hasPdfAccess
import com.dorderio.app.utilities.navigateToAProfileWithId
import com.dorderio.app.utilities.onPdfImported
import com.dorderio.app.utilities.openConversion
import com.dorderio.app.utilities.pdfUrlForProjectId
import com.dorderio.app.utilities.toastError
import com.dorderio.app.utilities.toastLoadError
import com.dorderio.app.utilities.userPrefs
import com.dorderio.app.utilities.viewProject
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.uiDelay
import com.dorderio.core.util.fromJson
import com.dorderio.core.util.setPlaceholder
import com.dorderio.menus.R
import com.onesignal.OneSignal
import com.dorderio.core.base.recycler.SectionedItemDecoractor
import com.dorderio.core.util.Logger
import java.lang.ref.WeakReference
import o.AlreadyViewedType
import o.FollowersType
import o.NotificationsType
import o.PdfImportStatusType
import okhttp3.FormBody
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity
import org.json.JSONObject
import u.NotificationItem
import status.ImportStatus as PdfImportStatus
import com.dorderio.core.util.LinkSpan
import com.dorderio.core.util.LinkTouchMovementMethod

class NotificationsActivity : RecyclerActivity<NotificationItem>() {
    var newNotifications: List<NotificationItem> = emptyList()
    var viewedNotifications: List<NotificationItem> = emptyList()
    var socialNotifications: List<NotificationItem> = emptyList()

    /**
     * Section boundaries: index 0 starts the new section and index newNotifications.size starts
     * the viewed one, because getData puts new items first.
     */
    override fun hideFirstValue(index: Int): Boolean =
        index == 0 || index == newNotifications.size

    override fun onInit(savedInstanceState: Bundle?) {
        super.onInit(savedInstanceState)
        skipGroupHeadersIfEmpty()
        recycler.addItemDecoration(SectionedItemDecoractor(this, spacing = 16f.dpToPx, dividerSize = 1.dpToPxOrNull))
    }

    /**
     * New items, then viewed ones; the social items (likes, comments, designs of people followed,
     * whose project names open the viewer) follow in the viewed section.
     */
    override fun getData(): List<NotificationItem> = newNotifications + viewedNotifications + socialNotifications

    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<NotificationItem> =
        if (viewType == 1) ActionViewHolder(v) else ViewHolder(v)

    /**
     * The viewed section header sits at position newNotifications.size. With no new items that is
     * position 0, so the list opens with the viewed header.
     */
    override fun sections(position: Int): String =
        stringRes(if (position == newNotifications.size) R.string.recent else R.string.new_text)

    /**
     * Type 1 rows need an accept and decline pair. getItemLayoutId and createViewHolder must use
     * the same 1/0 split.
     */
    override fun getItemViewType(position: Int): Int = if (items[position].requiresAction) 1 else 0

    override fun refreshFromNetwork() {
        FirestarterK<JSONObject>(this, "app/notification/") { result ->
            val json = result.json
            if (json != null) {
                val followersActivity = json.optJSONArray("followers_activity")?.toString()
                    ?.fromJson(FollowersType()) ?: emptyList<NotificationItem>()

                val notifications = json.optJSONArray("notifications")?.toString()
                    ?.fromJson(NotificationsType()) ?: emptyList<NotificationItem>()

                val viewedCachedNotifications = json.optJSONArray("already_viewed")?.toString()
                    ?.fromJson(AlreadyViewedType()) ?: emptyList<NotificationItem>()

                // Social items are drawn from both followers_activity and notifications, so one
                // set can be removed from both new and viewed lists.
                socialNotifications = (followersActivity + notifications).filter {
                    it.isSocial
                }

                // List minus drops every element equal to any social item, leaving only non-social
                // entries from notifications.
                newNotifications = notifications - socialNotifications

                viewedNotifications = viewedCachedNotifications.filter {
                    !it.isSocial
                }
                // The badge count tracks only non-social new items.
                Dorderio.newNotificationCount = newNotifications.size

                Logger.debug("viewed ${viewedCachedNotifications.size}, new ${notifications.size}, followers ${followersActivity.size}")

                // The list is redrawn before the PDF import status is read, so a bad stored status
                // cannot stop the refresh.
                refreshAdapter()

                // The import status is only read from the preferences here
                var pdfStatus: PdfImportStatus? = null
                val preferences = userPrefs
                try {
                    val string = preferences.getString("prefsKeyPdfImportStatus", null)
                    // An empty JSON object is treated like a missing value. A parse failure is
                    // logged and leaves pdfStatus null.
                    if (string != null && string != "{}") {
                        pdfStatus = string.fromJson(PdfImportStatusType())
                    }
                } catch (t: Throwable) {
                    Logger.log(6, t)
                }

                val docNotifications = newNotifications.filter { it.type == "doc" }

                // onPdfImported runs once per refresh, however many parsed doc notifications
                // arrive.
                if (docNotifications.any { it.action == "parsed" }) {
                    onPdfImported(this)
                }

                if (pdfStatus != null) {
                    for (pdfNotification in docNotifications) {
                        if (pdfNotification.projectId != null) {
                            // Only doc notifications with a projectId are matched against the
                            // stored status. OneSignal.Q gets the status's notificationId each
                            // time handleImportStatus returns true, so it can run more than once.
                            if (handleImportStatus(this, pdfStatus, pdfNotification.projectId!!, pdfNotification.action, 0)) {
                                OneSignal.Q(pdfStatus.notificationId)
                            }
                        }
                    }
                }
            }

            // Called on both success and a null response, so the refresh indicator always stops.
            onRefreshFinished()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.notifications)
    }

    /**
     * Every event except cmdEditorCloseAndGo goes to the shared handler. That one closes this
     * screen.
     */
    fun onEventMainThread(event: Event) {
        when (event.name) {
            "cmdEditorCloseAndGo" -> finish()
            else -> handleEvent(this, event)
        }
    }

    override fun onLastCardDismissed() {
        // The server is told before the base class handles the dismissal.
        markNotificationsAsViewedOnServer()
        super.onLastCardDismissed()
    }

    private fun markNotificationsAsViewedOnServer() {
        // Items needing an action stay unread. For example, 5 new items where 2 need action and 3
        // are new and non-social give viewedCount 3 and a badge of 2.
        val viewedCount = newNotifications.count { !it.requiresAction && it.isNew }

        Dorderio.newNotificationCount = newNotifications.size - viewedCount

        Event("cmdNewNotifications").send(0L)

        // The interim count is broadcast first, then after 500 ms the badge is zeroed and
        // broadcast again.
        uiDelay(500L) {
            Dorderio.newNotificationCount = 0

            Event("cmdNewNotifications").send(0L)
        }

        // notification_time is the current epoch time in milliseconds.
        val body = FormBody.Builder()
            .add("notification_time", System.currentTimeMillis().toString())
            .add("notification_howmany", viewedCount.toString())
            .build()

        FirestarterK<JSONObject>(this, "inkive/notifedviewed", body) { result ->
            val json = result.json
            // Failure is only logged. The local badge stays zeroed whether or not the server call
            // succeeds.
            if (json != null && json.optBoolean("success")) {
                Logger.debug("notifs updated on server successfully")
            } else {
                Logger.error("NOTIFS VIEWED UPDATE ON SERVER FAILED ${result.message}")
            }
        }
    }

    override fun shouldShowEmptyView(): Boolean = isEmpty()

    override fun refreshOnCreate(): Boolean = true

    override fun emptyCopyId(): Int = R.string.you_have_no_notifications_yet

    override fun getItemLayoutId(viewType: Int): Int =
        if (viewType == 1) R.layout.item_notification_action else R.layout.item_notification

    // Notification types that belong to the social section; requests waiting for an answer
    // (follow and co-creator requests) stay in the list, where they are accepted or declined.
    private val NotificationItem.isSocial
        get() = !requiresAction && when (type) {
            "USER",
            "comment",
            "inkive",
            "inkiveme",
            "page",
            "photo",
            "star",
            "user" -> true
            else -> false
        }

    open inner class ViewHolder(v: View) : BaseHolder(v) {
        val tvNotification: TextView = v.findViewById(R.id.tvNotification)
        val ivProfilePicture: ImageView = v.findViewById(R.id.ivProfilePicture)
        /**
         * Holds the profile opened from the target name. It starts as userId, and inkive, USER and
         * user items replace it with targetUserId when that is present.
         */
        var linkedUserId = ""

        init {
            tvNotification.movementMethod = LinkTouchMovementMethod.instance
            // Items without userId ignore taps on the picture.
            onItemClick(ivProfilePicture) { position ->
                val item = items[position]
                if (item.userId != null) {
                    navigateToProfile(item.userId!!, item.isContributor)
                }
            }
        }

        private fun navigateToProfile(userId: String, isContributor: Boolean) {
            this@NotificationsActivity.navigateToAProfileWithId(userId)
        }

        fun linkify(ss: SpannableString, substring: String, action: View.() -> Unit) {
            // Only the first occurrence is linked. A missing substring adds no span.
            val start = ss.toString().indexOf(substring)
            val end = substring.length + start

            if (start != -1) {
                val color = linkColor(itemView.context)
                ss.setSpan(object : LinkSpan(color, color, withAlpha(color, 64)) {
                    override fun onClick(widget: View) {
                        action(widget)
                    }
                }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        override fun bind(position: Int, item: NotificationItem) {
            // Reset on each bind because holders are reused across items.
            linkedUserId = item.userId ?: ""

            loadImage(item.imageUrl, ivProfilePicture, modification = {
                it.setPlaceholder(R.drawable.ic_person_gray_24dp)
            })

            // Unknown type or action combinations produce empty text.
            val comboString = when (item.type) {
                "inkive" -> {
                    linkedUserId = item.targetUserId ?: linkedUserId

                    when (item.action) {
                        "now-admins" ->
                            formatRes(
                                R.string.s1_is_now_a_co_dorderio_on_s2,
                                item.userName,
                                item.projectName
                            )

                        "remove-admin" ->
                            formatRes(
                                R.string.s1_removed_s2_from_project_s3,
                                item.userName,
                                item.targetUserName,
                                item.projectName
                            )

                        "admins" ->
                            formatRes(
                                R.string.s1_made_s2_a_co_dorderio_on_s3,
                                item.userName,
                                item.targetUserName,
                                item.projectName
                            )

                        "approval-admins" ->
                            formatRes(
                                R.string.s1_made_s2_a_co_dorderio_on_s3,
                                item.userName,
                                item.targetUserName,
                                item.projectName
                            )

                        "tagged" ->
                            formatRes(
                                R.string.s1_tagged_s2_on_s3,
                                item.userName,
                                item.targetUserName,
                                item.projectName
                            )

                        "inked" ->
                            formatRes(
                                R.string.s1_made_s2_a_contributor_on_s3,
                                item.userName,
                                item.targetUserName,
                                item.projectName
                            )

                        else -> ""
                    }
                }
                "doc" -> {
                    val pdfUrl = pdfUrlForProjectId(item.projectId ?: "")
                    // Without a stored URL the title falls back to "PDF". With one, a missing
                    // stored name gives an empty title.
                    val pdfTitle = if (pdfUrl != null) userPrefs.getString("prefsKeyNameForUrl_$pdfUrl", "") else "PDF"

                    when (item.action) {
                        "parsed" -> formatRes(R.string.successfully_imported_s, pdfTitle)
                        "SUCCESS" -> {
                            val conversionDataUrl = item.link?.let { conversionDataUrlFor(it) }

                            // Fetch the conversion data and refresh the text if this row is still showing the item
                            if (canImportPdf && conversionDataUrl != null && getConversionData(conversionDataUrl) == null) {
                                fetchConversionData(this@NotificationsActivity, conversionDataUrl, false) {
                                    // The holder may have been recycled to another item by the
                                    // time the fetch returns.
                                    if (position == boundPosition()) {
                                        val text = conversionText(conversionDataUrl)
                                        val ss = SpannableString(text)
                                        linkify(ss, text) {
                                            context?.let { openConversion(it, conversionDataUrl) }
                                        }
                                        tvNotification.text = ss
                                    }
                                }
                            }

                            // Shown right away. The callback above replaces it once the fetch
                            // completes.
                            if (conversionDataUrl != null) conversionText(conversionDataUrl) else ""
                        }
                        "failed" -> formatRes(R.string.failed_to_import_s, pdfTitle)
                        else -> ""
                    }
                }
                "USER" -> {
                    linkedUserId = item.targetUserId ?: linkedUserId

                    if (item.requiresAction) formatRes(R.string.s_has_requested_to_follow_you, item.targetUserName) else ""
                }
                "page" -> {
                    if (item.action == "new") formatRes(R.string.s1_added_a_design_to_s2, item.userName, item.projectName) else ""
                }
                "star" -> {
                    if (item.action == "add") formatRes(R.string.s1_liked_s2, item.userName, item.projectName) else ""
                }
                "user" -> {
                    linkedUserId = item.targetUserId ?: linkedUserId

                    if (item.action == "follow") formatRes(R.string.s1_is_now_following_s2, item.userName, item.targetUserName) else ""
                }
                "photo" -> {
                    if (item.action == "new") formatRes(R.string.s1_added_images_to_s2, item.userName, item.projectName) else ""
                }
                "inkiveme" -> {
                    when (item.action) {
                        "onlyme" -> formatRes(R.string.s1_changed_permission_of_project_s2_to_s3, item.userName, item.projectName, stringRes(R.string.onlyme))
                        "tagged" -> formatRes(R.string.s1_changed_permission_of_project_s2_to_s3, item.userName, item.projectName, stringRes(R.string.team))
                        "new" -> formatRes(R.string.s1_published_s2, item.userName, item.projectName)
                        "newmagicbook" -> formatRes(R.string.your_project_s_has_been_created, item.projectName)
                        "followers" -> formatRes(R.string.s1_changed_permission_of_project_s2_to_s3, item.userName, item.projectName, stringRes(R.string.followers))
                        else -> ""
                    }
                }
                "comment" -> {
                    if (item.action == "add") formatRes(R.string.s1_commented_on_s2, item.userName, item.projectName) else ""
                }
                else -> ""
            }

            val string = SpannableString(comboString)

            // Spans are added in order: project, user, target, then the whole doc text.
            // Overlapping matches receive more than one span.
            if (item.projectName.isNotEmpty()) {
                linkify(string, item.projectName) {
                    if (item.projectId != null) {
                        viewInNativeViewer(item.projectId!!)
                    }
                }
            }

            if (item.userName.isNotEmpty()) {
                linkify(string, item.userName) {
                    if (item.userId != null) {
                        navigateToProfile(item.userId!!, item.isContributor)
                    }
                }
            }

            // Skipped when the target resolves to the same profile as the actor, so one user never
            // gets two links.
            if (item.targetUserName.isNotEmpty() && linkedUserId != item.userId) {
                linkify(string, item.targetUserName) {
                    navigateToProfile(linkedUserId, item.isContributor)
                }
            }

            // For doc items the whole text is one link, and without PDF access it gets no link at
            // all.
            if (item.type == "doc" && hasPdfAccess) {
                linkify(string, comboString) {
                    // A projectId of "0" counts as no project, here and in the SendPdfActivity
                    // check below.
                    if (item.action == "parsed"
                        && !item.projectId.isNullOrEmpty()
                        && item.projectId != "0"
                    ) {
                        this@NotificationsActivity.startActivity<DesignEditorActivity>(
                            "argProjectId" to item.projectId
                        )

                        finish()
                    } else if (hasPdfAccess && (item.action != "SUCCESS" || canImportPdf)) {
                        if (item.action == "parsed") {
                            // CLEAR_TASK with NEW_TASK replaces the whole back stack with
                            // MainActivity.
                            startActivity(
                                DrawerItem.PDFS.asIntent().setClass(this@NotificationsActivity, MainActivity::class.java)
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                        } else if (item.action == "SUCCESS") {
                            openConversion(this@NotificationsActivity, item.link?.let { conversionDataUrlFor(it) } ?: "")
                        } else {
                            if (!item.projectId.isNullOrEmpty() && item.projectId != "0") {
                                this@NotificationsActivity.startActivity<SendPdfActivity>(
                                    "argProjectId" to item.projectId
                                )
                            } else {
                                startActivity(
                                    DrawerItem.IMPORT_PDF.asIntent().setClass(this@NotificationsActivity, MainActivity::class.java)
                                        .putExtra("first_page", 1)
                                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                                )
                            }
                        }
                    } else {
                        startActivity(
                            this@NotificationsActivity.intentFor<MainActivity>("first_page" to 1)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    }
                }
            }

            tvNotification.text = string
        }

        private fun viewInNativeViewer(projectId: String) {
            showProgress(R.string.opening_in_viewer)

            // The weak reference stops the fetch callback from keeping a finished activity alive.
            val activityRef = WeakReference(this@NotificationsActivity)

            fetchProject(activityRef.get(), projectId) { project ->
                if (project != null) {
                    // The project is cached even when the progress dialog is already gone.
                    this@NotificationsActivity.cacheProject(project)
                }

                // The project only opens if this callback is the one that dismisses the progress.
                // If it was dismissed earlier, the result is not shown.
                if (hideProgress()) {
                    if (project != null) {
                        activityRef.get()?.viewProject(project)
                    } else {
                        activityRef.get()?.toastLoadError()
                    }
                }
            }
        }
    }

    inner class ActionViewHolder(v: View) : ViewHolder(v) {
        init {
            // Decline sends action "0" and accept sends "1", to the same endpoints.
            onItemClick(v.findViewById(R.id.bDecline)) { position ->
                val item = items[position]
                val activityRef = WeakReference(this@NotificationsActivity)

                // Friend requests must carry requestId and authKey. The non-null assertions throw
                // otherwise.
                if (item.isFriendRequest) {
                    activityRef.get()?.showProgress(R.string.processing)

                    val body = FormBody.Builder()
                        .add("id", item.requestId!!)
                        .add("authkey", item.authKey!!)
                        .add("action", "0")
                        .build()

                    FirestarterK<JSONObject>(itemView.context, "friends/authorisea", body) { result ->
                        val json = result.json
                        activityRef.get()?.hideProgress()
                        // Any response with a success key counts as handled, whatever its value.
                        if (json == null || !json.has("success")) {
                            activityRef.get()?.toastError()
                        }
                    }
                } else if (item.projectId != null) {
                    activityRef.get()?.showProgress(R.string.processing)

                    val body = FormBody.Builder()
                        .add("inkiveid", item.projectId!!)
                        .add("action", "0")
                        .build()

                    FirestarterK<JSONObject>(itemView.context, "inkive/approveinkive", body) { result ->
                        if (hideProgress()) {
                            val json = result.json
                            if (json == null || !json.optBoolean("success")) {
                                activityRef.get()?.toastError()
                            }
                        }
                    }
                } else {
                    activityRef.get()?.toastError()
                }
            }

            onItemClick(v.findViewById(R.id.bAccept)) { position ->
                val item = items[position]
                val activityRef = WeakReference(this@NotificationsActivity)

                if (item.isFriendRequest) {
                    activityRef.get()?.showProgress(R.string.processing)

                    val body = FormBody.Builder()
                        .add("id", item.requestId!!)
                        .add("authkey", item.authKey!!)
                        .add("action", "1")
                        .build()

                    FirestarterK<JSONObject>(itemView.context, "friends/authorisea", body) { result ->
                        val json = result.json
                        // For USER items the other party is targetUserId. For other items it is
                        // userId.
                        if (json != null && json.has("success")) {
                            activityRef.get()?.hideProgress()
                            activityRef.get()?.refresh()

                            (if (item.type == "USER") item.targetUserId else item.userId)?.let {
                                updateFollowStatus(it, 3, true)
                            }
                        } else if (hideProgress()) {
                            activityRef.get()?.toastError()
                        }
                    }
                } else if (item.projectId != null) {
                    activityRef.get()?.showProgress(R.string.processing)

                    val body = FormBody.Builder()
                        .add("inkiveid", item.projectId!!)
                        .add("action", "1")
                        .build()

                    FirestarterK<JSONObject>(itemView.context, "inkive/approveinkive", body) { result ->
                        val json = result.json
                        if (json != null && json.optBoolean("success")) {
                            activityRef.get()?.hideProgress()
                            activityRef.get()?.refresh()

                            // Approving a project changes the project list, so other screens are
                            // told to reload.
                            Event("cmdRefreshProjects").send(0L)
                        } else if (hideProgress()) {
                            activityRef.get()?.toastError()
                        }
                    }
                } else {
                    activityRef.get()?.toastError()
                }
            }
        }
    }
}
