/*
 * Tracks an editor save in a notification and turns the outcome into progress, error,
 * discard-confirmation or failure notices. Intents and "cmdNotifyEditorSaveService" events both go
 * through handleIntent, which reads boolean extras and picks one branch in a fixed order. The
 * three flags showingProgress, showingFailure and killedBeforeSuccessfulSave live in default
 * preferences, so a branch depends on what earlier calls wrote, even across process restarts. Task
 * removal goes through handleAppKilled into handleAppOrEditorKilled, which reads those same flags.
 * Notification actions send PendingIntents back to this service or open DesignEditorActivity.
 */
package com.dorderio.app.network

import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.onServiceCreated
import com.dorderio.app.utilities.onServiceDestroyed
import com.dorderio.app.utilities.prefs
import com.dorderio.core.util.DateSerialization
import com.dorderio.core.util.addNotificationAction
import com.dorderio.core.util.getObject
import com.dorderio.core.util.pendingIntentFlags
import com.dorderio.menus.R
import com.google.gson.reflect.TypeToken
import com.dorderio.core.base.prefs as defaultPrefs
import com.dorderio.core.base.isFlagSet as readBoolean
import com.dorderio.core.base.formatString as resFormat
import com.dorderio.core.base.resString
import com.dorderio.core.base.set as writeBoolean
import config.AppStrings
import com.dorderio.core.util.createIntent
import com.dorderio.core.util.Logger
import java.util.Date
import java.util.UUID

class EditorSaveService : NotificationService() {
    companion object {
        const val DEFAULT_INDEX = 0

        @JvmStatic
        fun isRunning() = EditorSaveService::class.java.name in NotificationService.runningServices
    }

    override val isPersistent: Boolean
        get() = false

    override val notificationTitle: String
        get() = resString(R.string.saving)

    /**
     * The service's own toString() acts as a "no project" marker; later code compares projectUri
     * against it to leave out argProjectId and the Edit action.
     */
    private var projectUri = toString()

    private var project: Project? = null

    override fun handleIntent(intent: Intent) {
        // The "item" extra wins, then the last edited project from prefs, then the current value;
        // the !! relies on the lookup returning non-null when given a non-null default.
        projectUri = intent.getStringExtra("item") ?: prefs.getString("prefsKeyLastEditedProject", projectUri)!!

        // The project is replaced only when argProject is present, so a project from an earlier
        // intent stays in use.
        intent.extras?.getObject("argProject", object : TypeToken<Project>() {})?.let {
            project = it
        }

        val errorTitle = intent.getStringExtra("ERROR_TITLE").orEmpty()
        val errorMessage = intent.getStringExtra("ERROR_MESSAGE").orEmpty()
        val saved = intent.getBooleanExtra("SAVED", false)
        val savedLocally = intent.getBooleanExtra("STORED_LOCALLY", false)
        val killed = intent.getBooleanExtra("KILLED", false)
        val cancel = intent.getBooleanExtra("CANCEL", false)
        val confirmDiscard = intent.getBooleanExtra("CONFIRM_DISCARD", false)
        val discard = intent.getBooleanExtra("DISCARD", false)

        // Clearing this before the branch test means the last term of the next condition cannot
        // fire for the same intent that reports a save.
        if (saved) {
            killedBeforeSuccessfulSave = false
        }

        // Terminal outcomes are checked first. The last term catches an error that arrives after a
        // kill happened during a save.
        if (saved || killed || cancel || killedBeforeSuccessfulSave && errorMessage.isNotEmpty()) {
            // Example: KILLED arrives while an error notification is showing, so the work is
            // reported as lost with no way back.
            if (killed && showingFailure || killedBeforeSuccessfulSave && errorMessage.isNotEmpty()) {
                Logger.warn("Editor was killed, project $projectUri")

                handleAppOrEditorKilled(true)
            } else if (killed && showingProgress) {
                killedBeforeSuccessfulSave = true

                syncOrSaveProject(projectUri, projectName ?: resString(R.string.the_project), indeterminate = true)
            } else {
                showingFailure = false
                showingProgress = false

                // Reaching here with killed set means neither progress nor failure was showing;
                // the flag is still recorded.
                killedBeforeSuccessfulSave = killed

                // Discard only writes logs; the dismissal below happens in every case.
                if (discard) {
                    Logger.info("User chose to discard work on project after saving issue")
                    Logger.warn(buildString {
                        append("User chose to discard work on project ")
                        append(this@EditorSaveService.projectUri)

                        append(" last modified ")
                        append(project?.updatedAt?.let { DateSerialization.dateFormat.format(Date(it)) })
                    })
                }

                dismissNotification(this@EditorSaveService.projectUri, true)
            }
        } else if (confirmDiscard) {
            showingFailure = true
            showingProgress = false

            Event("cmdNotifyEditorSaveServiceActive", this).send(0)

            showNotification(null, projectUri, resString(R.string.are_you_sure_q), ongoing = true) {
                it.setStyle(
                    NotificationCompat.BigTextStyle()
                        .setBigContentTitle(resString(R.string.are_you_sure_q))
                        .bigText(
                            resFormat(R.string.do_you_really_want_to_discard_your_recent_work_on_s_q, projectName ?: AppStrings.appName())
                    )
                )

                it.setDeleteIntent(createConfirmDiscardIntent())

                // Discard sends DISCARD together with CANCEL, so it lands in the first branch,
                // which logs and dismisses.
                it.addNotificationAction(R.drawable.ic_close_24dp, R.string.discard, createServicePendingIntent(UUID.randomUUID().toString(), createIntent(this@EditorSaveService, EditorSaveService::class.java, "DISCARD" to true, "CANCEL" to true)))
                it.addNotificationAction(R.drawable.ic_save_24dp, R.string.save, createOpenEditorIntent())
            }
        } else if (savedLocally && errorMessage.isNotEmpty()) {
            showingFailure = false
            showingProgress = false

            Event("cmdNotifyEditorSaveServiceActive", this).send(0)

            val nonEmptyErrorTitle = errorTitle.ifEmpty { resString(R.string.we_are_having_trouble_saving_your_project) }

            postNotification(projectUri, nonEmptyErrorTitle, null, null, false) {
                it.setStyle(
                    NotificationCompat.BigTextStyle()
                        .setBigContentTitle(nonEmptyErrorTitle)
                        .bigText(errorMessage)
                )
            }
        } else if (errorMessage.isNotEmpty()) {
            // Setting showingFailure makes a later KILLED intent or task removal report the work
            // as discarded.
            showingFailure = true
            showingProgress = false

            Event("cmdNotifyEditorSaveServiceActive", this).send(0)

            val nonEmptyErrorTitle = errorTitle.ifEmpty { resString(R.string.we_are_having_trouble_saving_your_project) }
            val confirmDiscardIntent = createConfirmDiscardIntent()
            val saveIntent = createOpenEditorIntent()

            showNotification(null, projectUri, nonEmptyErrorTitle, contentIntent = saveIntent, ongoing = true) {
                it.setStyle(
                    NotificationCompat.BigTextStyle()
                        .setBigContentTitle(nonEmptyErrorTitle)
                        .bigText(errorMessage)
                )

                it.setDeleteIntent(confirmDiscardIntent)

                // Discard leads to the confirmation notification, not straight to discarding;
                // swiping the notification does the same.
                it.addNotificationAction(R.drawable.ic_close_24dp, R.string.discard, confirmDiscardIntent)
                it.addNotificationAction(R.drawable.ic_save_24dp, R.string.save, saveIntent)
            }
        } else {
            // No outcome flags and no error means a save is in progress.
            showingFailure = false
            showingProgress = true

            Event("cmdNotifyEditorSaveServiceActive", this).send(0)

            syncOrSaveProject(projectUri, projectName ?: resString(R.string.the_project), indeterminate = true)
        }
    }

    override fun handleAppKilled() {
        // A freshly created instance starts with the marker value, so the last edited project is
        // reloaded from prefs.
        projectUri = prefs.getString("prefsKeyLastEditedProject", projectUri)!!
        Logger.warn("App was killed, project $projectUri")
        // A failure that was on screen becomes the permanent "discarded" notice; otherwise the
        // progress flag decides below.
        handleAppOrEditorKilled(showingFailure)
    }

    private fun handleAppOrEditorKilled(persistentError: Boolean) {
        // Tapping or swiping the failure notice sends CANCEL, which reaches the dismissing branch
        // of handleIntent.
        val cancelIntent = createServicePendingIntent(UUID.randomUUID().toString(), createIntent(this, EditorSaveService::class.java, "CANCEL" to true))

        if (persistentError) {
            showingFailure = true
            showingProgress = false

            showNotification(null, projectUri, resString(R.string.terrible_failure), contentIntent = cancelIntent) {
                it.setStyle(
                    NotificationCompat.BigTextStyle()
                        .setBigContentTitle(resString(R.string.terrible_failure))
                        .bigText(resFormat(R.string.your_recent_work_on_s1_was_discarded_because_s2_was_stopped, projectName ?: "???", AppStrings.appName()))
                )

                it.setDeleteIntent(cancelIntent)
            }
        } else {
            // Progress was showing, so the outcome is unknown and the notice says the work "might
            // have been" discarded and offers to reopen the editor.
            if (showingProgress) {
                showingFailure = true
                showingProgress = false

                // The id comes from the project URI's hash, with 0 replaced by 1, and is stored in
                // the shared map so every PendingIntent for this project uses the same request
                // code.
                val currentNotificationId = NotificationService.notificationIds.getOrPut(projectUri) {
                    projectUri.hashCode().takeUnless { it == 0 } ?: 1
                }

                // CLEAR_TASK with NEW_TASK starts the editor in a fresh task.
                // createOpenEditorIntent instead brings an existing editor to the front.
                val editorIntent = PendingIntent.getActivity(
                    this, currentNotificationId,
                    createIntent(
                        this,
                        DesignEditorActivity::class.java,
                        "argProjectId" to projectUri.takeUnless { it == toString() },
                        "FROM_ERROR_NOTIFICATION" to true
                    ).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    pendingIntentFlags()
                )

                showNotification(null, projectUri, resString(R.string.terrible_failure), contentIntent = editorIntent) {
                    it.setStyle(
                        NotificationCompat.BigTextStyle()
                            .setBigContentTitle(resString(R.string.terrible_failure))
                            .bigText(resFormat(R.string.your_recent_work_on_s1_might_have_been_discarded_because_s2_was_suddenly_stopped, projectName ?: "???", AppStrings.appName()))
                    )

                    it.setDeleteIntent(cancelIntent)

                    // With no real project known there is nothing to reopen, so the Edit action is
                    // left out.
                    if (projectUri != toString())
                        it.addNotificationAction(R.drawable.ic_edit_24dp, R.string.edit, editorIntent)
                }
            } else {
                // Nothing was pending, so there is nothing to report.
                showingFailure = false

                dismissNotification(toString(), true)
            }
        }
    }

    /**
     * Intent payload:
     * * item ([projectUri])
     * * argProject ([Project])
     * * ERROR_TITLE (String)
     * * ERROR_MESSAGE (String)
     * * SAVED (Boolean)
     * * STORED_LOCALLY (Boolean)
     * * KILLED (Boolean)
     * * CANCEL (Boolean)
     * * CONFIRM_DISCARD (Boolean)
     * * DISCARD (Boolean)
     */
    fun onEventMainThread(event: Event) {
        // This is the only event type handled; its data must be an Intent or the cast throws.
        when (event.type) {
            "cmdNotifyEditorSaveService" -> handleIntent(event.data as Intent)
        }
    }

    override fun onCreate() {
        super.onCreate()

        // The creation and destruction hooks run only on API levels above R, in matching pairs.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R)
            onServiceCreated()
    }

    override fun onDestroy() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R)
            onServiceDestroyed()

        super.onDestroy()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)

        // Removing the app's task is handled the same way as the app being killed.
        handleAppKilled()
    }

    fun createOpenEditorIntent(): PendingIntent {
        // The same hash-derived id as in handleAppOrEditorKilled. Example: a URI hashing to 0 gets
        // id 1.
        val currentNotificationId = NotificationService.notificationIds.getOrPut(projectUri) {
            projectUri.hashCode().takeUnless { it == 0 } ?: 1
        }

        return PendingIntent.getActivity(
            this, currentNotificationId,
            createIntent(
                this,
                DesignEditorActivity::class.java,
                "argProjectId" to projectUri.takeUnless { it == toString() },
                "FROM_ERROR_NOTIFICATION" to true
            ).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP),
            pendingIntentFlags()
        )
    }

    /**
     * Each call builds a new service PendingIntent carrying CONFIRM_DISCARD, which handleIntent
     * turns into the confirmation notification.
     */
    fun createConfirmDiscardIntent() = createServicePendingIntent(UUID.randomUUID().toString(), createIntent(this, EditorSaveService::class.java, "CONFIRM_DISCARD" to true))

    val projectName: String?
        get() = project?.title ?: try {
            prefs.getString("prefsKeyLastEditedProjectName", null)
        } catch (t: Throwable) {
            Logger.error(t)
            null
        }

    /**
     * Kept in default preferences rather than in a field, so the value outlives this instance and
     * the process.
     */
    var showingProgress: Boolean
        get() = defaultPrefs().readBoolean("EditorSaveService_showingProgress")
        set(value) {
            defaultPrefs().writeBoolean("EditorSaveService_showingProgress", value)
        }

    var showingFailure: Boolean
        get() = defaultPrefs().readBoolean("EditorSaveService_showingFailure")
        set(value) {
            defaultPrefs().writeBoolean("EditorSaveService_showingFailure", value)
        }

    /**
     * Set when the editor was killed during a save and cleared by SAVED. With it set, a later
     * error message is reported as lost work.
     */
    var killedBeforeSuccessfulSave: Boolean
        get() = defaultPrefs().readBoolean("EditorSaveService_killedBeforeSuccessfulSave")
        set(value) {
            defaultPrefs().writeBoolean("EditorSaveService_killedBeforeSuccessfulSave", value)
        }
}
