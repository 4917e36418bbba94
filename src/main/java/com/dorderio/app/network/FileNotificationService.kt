package com.dorderio.app.network

import android.content.Intent
import com.dorderio.core.base.appContext
import com.dorderio.core.base.formatString
import com.dorderio.core.base.resString
import com.dorderio.menus.R

/**
 * Notifications of files the editor hands out: a file being prepared, its download, and a failed
 * download. The companion's calls start the service with the step ("step") and the file.
 */
class FileNotificationService : FileDownloadService() {
    companion object {
        private fun start(step: String, url: String, name: String, key: String?) {
            val context = appContext ?: return
            context.startService(Intent(context, FileNotificationService::class.java)
                .putExtra("step", step).putExtra("item", url).putExtra("name", name).putExtra("key", key))
        }

        fun prepareLocalFileNotification(url: String, name: String) = start("prepare", url, name, null)

        fun downloadFile(url: String, name: String, key: String) = start("download", url, name, key)

        fun onDownloadFailed(url: String, name: String, key: String) = start("failed", url, name, key)

        /** The system download of [url] ended: "Preparing file" gives way to "Download complete". */
        fun onDownloaded(url: String, name: String) = start("done", url, name, null)
    }

    override fun handleIntent(intent: Intent) {
        val url = intent.getStringExtra("item") ?: return
        val name = intent.getStringExtra("name") ?: url.substringAfterLast('/')
        when (intent.getStringExtra("step")) {
            "prepare" -> showNotification(null, url, resString(R.string.preparing_file), ongoing = true) { it.setContentText(name) }
            "done" -> showNotification(null, url, resString(R.string.download_complete)) { it.setContentText(name).setProgress(0, 0, false) }
            "download" -> notifyDownloading(intent, url, name, goTo = intent.getStringExtra("key"), notificationText = getNotificationText())
            else -> notifyFailed(intent, url, formatString(R.string.failed_to_download_s, name))
        }
    }
}
