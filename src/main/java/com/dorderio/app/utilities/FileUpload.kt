package com.dorderio.app.utilities

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okio.BufferedSink
import java.io.File
import java.util.concurrent.TimeUnit

/** The outcome of an upload, and the client uploads are sent with. */
enum class FileUpload {
    COMPLETED, FAILED, CANCELED;

    companion object {
        private val uploadClient by lazy {
            baseClient.newBuilder().addInterceptor(com.dorderio.app.network.HostRouting).writeTimeout(5, TimeUnit.MINUTES).readTimeout(2, TimeUnit.MINUTES).build()
        }

        @JvmStatic
        fun client(): OkHttpClient = uploadClient
    }
}

/**
 * A file sent as a request body in chunks. [progress] gets the share sent so far (0..1) and may
 * return false to cancel the upload, which reports CANCELED to [complete] with [url] and [key].
 */
open class SignedFileBody(
    private val file: File,
    private val mimeType: String,
    private var progressValue: Float,
    private val logPath: String,
    private val progress: ((Float) -> Boolean)?,
    private val complete: (FileUpload, String, String) -> Unit,
    private val url: String,
    private val key: String
) : RequestBody() {
    override fun contentType() = mimeType.toMediaTypeOrNull()

    override fun contentLength() = file.length()

    override fun writeTo(sink: BufferedSink) {
        val total = file.length().coerceAtLeast(1L)
        var sent = 0L
        val buffer = ByteArray(8192)
        file.inputStream().use { input ->
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                sink.write(buffer, 0, read)
                sent += read
                progressValue = sent.toFloat() / total
                if (progress?.invoke(progressValue) == false) {
                    complete(FileUpload.CANCELED, url, key)
                    throw java.io.IOException("Upload of $logPath canceled")
                }
            }
        }
    }
}
