/*
 * Gives download services one shared flow: notifyDownloading shows an ongoing notice keyed by the
 * URL, download fetches the file on the IO dispatcher, and back on the main thread the same notice
 * becomes "finished" with an intent from openIntent, or a failure notice. Downloads run in
 * serviceScope, so onDestroy cancels any still running and their onDone is never called. Finished
 * files stay in downloaded, by key, for the life of the service instance.
 */
package com.dorderio.app.network

import android.app.PendingIntent
import android.content.Intent
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.dorderio.app.utilities.prefs
import com.dorderio.core.util.fromJson
import com.dorderio.core.util.pendingIntentFlags
import com.google.gson.reflect.TypeToken
import sharing.ShareAfterDownloadSettings
import android.os.Environment
import android.widget.Toast
import com.dorderio.app.utilities.httpClient
import com.dorderio.core.base.formatString
import com.dorderio.core.base.resString
import com.dorderio.core.util.Logger
import com.dorderio.menus.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.io.File

/** A notification service that downloads files into the app's downloads folder. */
abstract class FileDownloadService : NotificationService() {
    /**
     * The SupervisorJob keeps one failed download from cancelling the others, and Main runs the
     * completion code on the UI thread.
     */
    val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** The files this service has downloaded, by URL. */
    val downloaded = LinkedHashMap<String, File>()

    open fun getNotificationText(): String = resString(R.string.downloading_file)

    override fun onDestroy() {
        serviceScope.cancel()
        super.onDestroy()
    }

    /** Shows the download of [url] under way. Every finished notice opens its file (or shares it, [openIntent]), so [openWhenDone] changes nothing. */
    fun showNotification(url: String, fileName: String, indeterminate: Boolean = true, @Suppress("UNUSED_PARAMETER") openWhenDone: Boolean = false) {
        // When indeterminate, the bar spins (null progress); otherwise it starts at 0 percent.
        showNotification(if (indeterminate) null else 0, url, fileName, ongoing = true) { it.setContentText(getNotificationText()) }
    }

    fun showPing(url: String) {
        Toast.makeText(this, getNotificationText(), Toast.LENGTH_SHORT).show()
    }

    /**
     * Also stops the service when [stop] is set and the service is not persistent.
     */
    fun stopTask(key: String, stop: Boolean) = dismissNotification(key, stop)

    fun notifyFailed(intent: Intent?, url: String, text: String) = notifyFailure(intent, url, text)

    /** Downloads [url] as [fileName], then shows the finished file ([onDone] gets it). */
    fun notifyDownloading(
        intent: Intent?, url: String, fileName: String, goTo: String? = null, notificationText: String,
        onDone: (File?) -> Unit = {}
    ) {
        showNotification(null, url, fileName, ongoing = true) { it.setContentText(notificationText) }
        serviceScope.launch {
            val file = withContext(Dispatchers.IO) { download(url, fileName) }
            if (file != null) {
                // Keyed by goTo when given, so a caller with its own key can find the file;
                // otherwise by url.
                downloaded[goTo ?: url] = file
                // The URL's hash is the request code, so each URL keeps its own pending intent.
                // openIntent runs here, when the download ends, so any share settings are used up
                // before the notice is tapped.
                val open = PendingIntent.getActivity(this@FileDownloadService, url.hashCode(), openIntent(file, goTo ?: url), pendingIntentFlags)
                postNotification(url, fileName, resString(R.string.finished), open, false)
            } else
                notifyFailed(intent, url, formatString(R.string.failed_to_download_s, fileName))
            // Called on both outcomes, with null after a failure.
            onDone(file)
        }
    }

    /**
     * Opens the downloaded [file], or shares it to the app its stored share settings name
     * ("prefsKeyShareAfterDownload_" + [key]), which are then used up.
     */
    fun openIntent(file: File, key: String): Intent {
        val settings = prefs.getString("prefsKeyShareAfterDownload_$key", null).fromJson(object : TypeToken<ShareAfterDownloadSettings>() {})
        // The settings are removed right after reading, so a second call for the same key opens
        // the file instead of sharing it.
        prefs.edit().remove("prefsKeyShareAfterDownload_$key").apply()
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "*/*"
        val target = settings?.receivingPackageName
        val intent = if (target != null) Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri).setPackage(target)
            else Intent(Intent.ACTION_VIEW).setDataAndType(uri, type)
        // The read grant lets the receiving app open the FileProvider URI.
        return intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    private fun download(url: String, fileName: String): File? = try {
        // A status outside 2xx returns null without writing a file.
        httpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) return null
            // Falls back to internal storage when external storage is not available; a file of the
            // same name in the folder is overwritten.
            val folder = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: filesDir
            File(folder.apply { mkdirs() }, fileName.ifEmpty { "download" }).also { file ->
                response.body!!.byteStream().use { input -> file.outputStream().use { input.copyTo(it) } }
            }
        }
    } catch (t: Throwable) {
        // Any network or I/O failure is logged and gives null, which notifyDownloading reports as
        // a failed download.
        Logger.log(5, t)
        null
    }
}
