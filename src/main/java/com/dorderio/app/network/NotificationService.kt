package com.dorderio.app.network

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.dorderio.app.model.FileAction
import com.dorderio.core.util.pendingIntentFlags
import com.dorderio.menus.R
import entities.NotificationProgress

/**
 * A started service whose work shows as notifications, one per item (a project, file or URL),
 * keyed by a notification id derived from the item. An intent carrying [CANCEL_NOTIFICATION]
 * removes that item's notification instead of starting work.
 */
abstract class NotificationService : Service() {
    companion object {
        const val CANCEL_NOTIFICATION = "NotificationService:Internal:CANCEL_NOTIFICATION"
        const val CHANNEL_ID = "file_jobs"

        /** Class names of the services that are running now. */
        val runningServices: MutableSet<String> = java.util.Collections.synchronizedSet(LinkedHashSet())
        val activeServices: Set<String> get() = runningServices

        /** Item -> notification id; an id is never 0. */
        val notificationIds: MutableMap<String, Int> = java.util.concurrent.ConcurrentHashMap()

        fun getNotificationId(item: String): Int = notificationIds.getOrPut(item) { item.hashCode().takeUnless { it == 0 } ?: 1 }

        fun notificationTag(item: String): Int = getNotificationId(item)

        fun requestCodeFor(key: String): Int = key.hashCode()

        /** Removes a notification, through the service [T] when it runs, else directly. */
        inline fun <reified T : NotificationService> cancelNotification(context: Context, notificationId: Int) {
            if (T::class.java.name in runningServices)
                context.startService(Intent(context, T::class.java).putExtra(CANCEL_NOTIFICATION, notificationId))
            else
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(notificationId)
        }
    }

    /** Whether the service keeps running after its last notification went. */
    open val isPersistent: Boolean get() = false

    open val notificationTitle: String get() = ""

    protected val notificationManager: NotificationManager
        get() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private val shown = LinkedHashSet<Int>()

    abstract fun handleIntent(intent: Intent)

    /** The app's process was stopped while work was going on. */
    open fun handleAppKilled() {}

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        runningServices += javaClass.name
        if (Build.VERSION.SDK_INT >= 26)
            notificationManager.createNotificationChannel(NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
    }

    override fun onDestroy() {
        runningServices -= javaClass.name
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when {
            intent == null -> handleAppKilled()
            intent.hasExtra(CANCEL_NOTIFICATION) -> cancel(intent.getIntExtra(CANCEL_NOTIFICATION, 0))
            else -> handleIntent(intent)
        }
        return START_NOT_STICKY
    }

    fun createServicePendingIntent(requestId: String, intent: Intent): PendingIntent =
        PendingIntent.getService(this, requestCodeFor(requestId), intent, pendingIntentFlags())

    private fun builder(title: String, text: String?, contentIntent: PendingIntent?, ongoing: Boolean) =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_file_upload_24dp)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(contentIntent)
            .setOngoing(ongoing)
            .setAutoCancel(!ongoing)

    private fun post(id: Int, builder: NotificationCompat.Builder) {
        shown += id
        notificationManager.notify(id, builder.build())
    }

    /** A progress notification for [item]: [progress] in percent, or indeterminate when null. */
    fun showNotification(
        progress: Int?, item: String, title: String, contentIntent: PendingIntent? = null, ongoing: Boolean = false,
        modify: (NotificationCompat.Builder) -> Unit = {}
    ) {
        post(getNotificationId(item), builder(title, null, contentIntent, ongoing).setProgress(100, progress ?: 0, progress == null).also(modify))
    }

    /** A final notification for [item] (no progress). */
    fun postNotification(
        item: String, title: String, text: String?, contentIntent: PendingIntent?, ongoing: Boolean,
        modify: (NotificationCompat.Builder) -> Unit = {}
    ) {
        post(getNotificationId(item), builder(title, text, contentIntent, ongoing).also(modify))
    }

    fun notifyProgress(id: Int, progress: NotificationProgress) {
        post(id, builder(notificationTitle.ifEmpty { progress.message }, progress.message, null, !progress.done)
            .setProgress(progress.max, progress.progress, progress.indeterminate))
    }

    /** A failure for [item]; tapping it starts [retryIntent] again. */
    fun notifyFailure(
        retryIntent: Intent?, item: String, text: String, action: FileAction? = null,
        modifyBuilder: ((NotificationCompat.Builder) -> Unit)? = null
    ) {
        val retry = retryIntent?.let { createServicePendingIntent(item + "retry", it) }
        postNotification(item, text.substringBefore('\n'), text, retry, false) { b ->
            if (retry != null && action == null) b.addAction(R.drawable.ic_file_upload_24dp, getString(R.string.retry), retry)
            modifyBuilder?.invoke(b)
        }
    }

    /** Shows that [item] is being saved or synced. */
    fun syncOrSaveProject(item: String, name: String, indeterminate: Boolean = true) {
        showNotification(if (indeterminate) null else 0, item, notificationTitle.ifEmpty { name }, ongoing = true) {
            it.setContentText(name)
        }
    }

    fun dismissNotification(item: String, stop: Boolean = false) {
        cancel(getNotificationId(item))
        if (stop && !isPersistent) stopSelf()
    }

    private fun cancel(id: Int) {
        notificationManager.cancel(id)
        shown -= id
        if (shown.isEmpty() && !isPersistent) stopSelf()
    }
}
