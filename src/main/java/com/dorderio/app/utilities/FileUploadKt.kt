/*
 * Uploads a local file to an S3 bucket with a signed POST, and falls back to a server
 * direct-upload endpoint when signing fails or when SignedUploadCallback invokes the
 * uploadDirectly function it is given. uploadFileToS3 first derives the object key and public URL
 * and makes sure a cache-directory copy of the file exists. It then either fetches config and
 * restarts itself when no access key is stored, or asks the "upload" API to sign a POST policy
 * whose answer goes to handleResponse. The signed path reports through complete, the fallback
 * through completeInternal, and each reports at most once before deleting the cached copy. The
 * top-level helpers classify timeouts, record failures, mask URLs and pick MIME types.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.util.Log
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.FirestarterK
import com.dorderio.core.base.runDelayed
import com.dorderio.core.util.isInCacheDirectory
import com.dorderio.core.util.normalized
import config.ApiEndpoint
import com.dorderio.core.util.log as logAt
import com.dorderio.core.util.logDebug
import com.dorderio.core.util.logError
import com.dorderio.core.util.logInfo
import com.dorderio.core.util.logWarning
import settings.PdfUrlPrefs
import com.dorderio.core.base.cacheDir as CACHE_DIRECTORY
import com.dorderio.core.base.prefs
import com.dorderio.core.base.set as put
import com.dorderio.core.base.getString as string
import com.dorderio.app.utilities.Analytics
import upload.FallbackUploadCallback
import upload.ProgressRequestBody
import upload.SignedUploadCallback
import upload.UploadConstants
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import okhttp3.Call
import okhttp3.MultipartBody
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Formats as UTC with milliseconds and a literal Z; it is used below for the policy expiration.
 */
val utcDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
    timeZone = TimeZone.getTimeZone("UTC")
}

/**
 * True for DNS failures, socket timeouts, or any error whose message contains "RequestTimeout".
 */
fun isTimeoutError(e: Throwable): Boolean =
    e is UnknownHostException || e is SocketTimeoutException || e.message?.contains("RequestTimeout") == true

/**
 * Timeouts, found on the error or on its direct cause only, are logged as warnings and stamp the
 * current time under a per-path preference key. Every other error is logged as an error.
 */
fun handleUploadFailure(error: Exception, msg: String, isFallback: Boolean) {
    val e = Exception("${if (isFallback) "Fallback u" else "U"}pload failed with error: $msg", error)

    fun putPref(key: String) {
        prefs().put(key, System.currentTimeMillis())
        logWarning(e)
    }

    when {
        isTimeoutError(error) || error.cause?.let(::isTimeoutError) == true ->
            putPref(if (isFallback) "prefsKeyLastInternalTimeout" else "prefsKeyLastS3Timeout")
        else -> logError(e)
    }
}

/**
 * Deletes only when the parent path contains the cache directory path, so originals the caller
 * owns elsewhere are kept. The parent is then removed too, but File.delete removes only an empty
 * directory, so a shared cache folder survives while other files remain in it.
 */
fun deleteCachedFile(file: File, filePath: String) {
    if ((file.parent ?: "").contains(CACHE_DIRECTORY.path)) {
        logDebug("REMOVING FILE: $filePath")
        file.deleteRecursively()
        file.parentFile?.takeIf(File::isDirectory)?.let {
            try {
                file.parentFile!!.delete()
            } catch (e: Throwable) {
                logAt(Log.DEBUG, e)
            }
        }
    }
}

/**
 * Non-http strings and every URL outside testing or staging come back unchanged. In testing or
 * staging, "${baseUrl}/pdf/42/a.pdf" becomes the dashboard link ".../groove/42/a.pdf/pdf". Any
 * other URL is masked, with the stored PDF path for the current user appended when one exists.
 */
fun String.hideUrl(): String {
    return when {
        !startsWith("http", true) -> this

        ApiEndpoint.isTesting || ApiEndpoint.isStaging -> when {
            startsWith("${ApiEndpoint.baseUrl}/pdf/") -> "http://tools.app.example/dashboard/newadmin/webapp/groove/${substring("${ApiEndpoint.baseUrl}/pdf/".length)}/pdf"
            startsWith("${ApiEndpoint.baseUrl}/crash-screenshots/") -> "http://tools.app.example/dashboard/newadmin/webapp/groove/${substring("${ApiEndpoint.baseUrl}/crash-screenshots/".length)}/log"
            else -> PdfUrlPrefs.getPdfPath("prefsKeyPdfFilePathForUrl_", this, currentUserId()).let { if (it.isNotEmpty()) "-URL hidden-:$it" else "-URL hidden-" }
        }

        else -> this
    }
}

/**
 * A null extension or one missing from the table yields null, and the caller then falls back to
 * octet-stream.
 */
fun getMimeType(fileExtension: String?): String? = UploadConstants.mimeTypes[fileExtension?.normalized()]
fun String.mimeTypeOrOctetStream(): String = getMimeType(this) ?: "application/octet-stream"

@Suppress("NewApi")
fun File.wrapContentInHtmlAndCopyToTemp(): File {
    val folder = File(CACHE_DIRECTORY, "temp_content_uri_folder").apply { mkdirs() }
    return try {
        File(folder, name).apply { delete() }.apply {
            FileOutputStream(this).use { output ->
                output.write("<!DOCTYPE html><body>".toByteArray())
                FileInputStream(this@wrapContentInHtmlAndCopyToTemp).use { input -> input.copyTo(output) }
                output.write("</body>".toByteArray())
            }
        }
    } catch (e: Throwable) {
        logError(e)
        this
    }
}
/**
 * Returns the intended public URL before any network work finishes, or null when the cache copy
 * fails. completion receives the state, URL, key, and true only when the result came from the
 * fallback path.
 */
fun Context.uploadFileToS3(
    file: File,
    folder: String,
    logUrl: Boolean = true,
    confirmedExtension: String? = null,
    projectId: String? = null,
    bucket: String = ApiEndpoint.bucket,
    bucketIdent: String = if (!ApiEndpoint.isTesting && !ApiEndpoint.isStaging) "singapore" else "virginia",
    progress: ((Float) -> Boolean)? = null,
    completion: ((FileUpload, String, String, Boolean) -> Unit)? = null
): String? {
    val s3Key = prefs().string("s3_key")
    // A user id of 0 is uploaded under "guest".
    val userId = currentUserId().takeIf { it != 0L }?.toString() ?: "guest"
    // When no hash is stored, a fresh UUID is generated for this call only, so file names stay
    // unique but are not tied to a user.
    val hash = prefs().getString("user_hash", UUID.randomUUID().toString())!!

    val baseFileName = "$hash-${System.currentTimeMillis()}"
    // A confirmed extension wins only if its MIME type is known; otherwise the file's own
    // extension decides, and unknown types become application/octet-stream.
    val mimeType = if (confirmedExtension != null) getMimeType(confirmedExtension) ?: file.extension.mimeTypeOrOctetStream() else file.extension.mimeTypeOrOctetStream()

    val extString = if (confirmedExtension != null) ".$confirmedExtension" else if (file.extension.isNotEmpty()) ".${file.extension}" else ""
    val fileName = "$baseFileName$extString"
    // getValue throws if bucketIdent has no format entry.
    val host = UploadConstants.s3HostFormats.getValue(bucketIdent).format(bucket)
    val baseUrl = host.substringBeforeLast('/')
    val baseKey = "/$folder" + "/$userId/$fileName"
    val key = "${host.substringAfterLast('/')}$baseKey"
    var url = "$baseUrl/$key"
    val isUserDashboard = folder == "crash-screenshots"
    if (isUserDashboard && (ApiEndpoint.isTesting || ApiEndpoint.isStaging)) {
        url = "http://tools.app.example/dashboard/newadmin/webapp/groove/$userId/$fileName/log"
    }

    // A file outside the cache is copied there under the generated name, so the cleanup after
    // completion never touches the original. If the copy fails, FAILED is reported after a 10 ms
    // delay and null is returned.
    val cachedFile = if (isInCacheDirectory(file, null)) file else {
        try {
            File(CACHE_DIRECTORY, fileName).also { file.copyTo(it) }
        } catch (e: Throwable) {
            logError(e)
            if (completion != null)
                runDelayed(10L) {
                    completion.invoke(FileUpload.FAILED, url, key, false)
                }

            return null
        }
    }

    val logPath = if (logUrl) url else cachedFile.path

    var progressValue = 0f
    var fallbackInProgress = false
    var done = false

    // Ignores calls once the fallback has started or a result was already reported, so late
    // signed-path callbacks cannot report twice or override the fallback.
    fun complete(state: FileUpload, path: String, key: String) {
        if (fallbackInProgress || done) return

        done = true

        logDebug("Transfer state for $logPath: $state")

        completion?.invoke(state, path, key, false)
        deleteCachedFile(cachedFile, logPath)
    }

    // MARK: - Upload directly

    var call: Call? = null

    fun uploadDirectly() {
        fallbackInProgress = true
        // In production the fallback key uses the "virginia" prefix and a URL under the API base
        // URL. In testing and staging it reuses the signed key and URL.
        val directKey = if (!ApiEndpoint.isTesting && !ApiEndpoint.isStaging) "virginia$baseKey" else key
        val directPath = if (!ApiEndpoint.isTesting && !ApiEndpoint.isStaging) "${ApiEndpoint.baseUrl}$baseKey" else url

        var callInternal: Call? = null
        var completedInternal = false
        // Reports once. A non-completed state cancels the fallback call and logs an analytics
        // event on failure.
        val completeInternal = { state: FileUpload, path: String, key: String ->
            if (!completedInternal) {
                completedInternal = true

                if (state != FileUpload.COMPLETED)
                    callInternal?.cancel()

                logDebug("Transfer state for $logPath: $state")

                if (state == FileUpload.FAILED) {
                    Analytics.logEvent("Fallback upload failed")
                }

                // A failure is reported on the main thread, as the copy failure above is (callers show it).
                if (state == FileUpload.COMPLETED) completion?.invoke(state, path, key, true)
                else runDelayed(0L) { completion?.invoke(state, path, key, true) }

                deleteCachedFile(cachedFile, logPath)
            }
        }

        val request = Request.Builder().apply {
            val serverUrl = if (ApiEndpoint.isTesting || ApiEndpoint.isStaging) "https://tools.app.example/testing/versionphoto/directupload"
            else "https://gizmo.app.example/pdfandimage/versionphoto/directupload"

            url(serverUrl)
            tag(directKey)

            post(
                MultipartBody.Builder().run {
                    setType(MultipartBody.FORM)

                    // Without a project id, the user hash groups the upload.
                    addFormDataPart("project_id", projectId ?: hash)
                    addFormDataPart("path", "$folder/$userId")

                    addPart(
                        MultipartBody.Part.createFormData(
                            "userfile",
                            fileName,
                            ProgressRequestBody(
                                cachedFile,
                                mimeType,
                                progressValue,
                                logPath,
                                progress,
                                completeInternal,
                                directPath,
                                directKey
                            )
                        )
                    )

                    build()
                }
            )
        }.build()

        callInternal = FileUpload.client().newCall(request).apply {
            enqueue(FallbackUploadCallback(logPath, completeInternal, directPath, directKey, folder))
        }

        // The signed call is cancelled after the fallback is queued. Its callbacks are already
        // muted because fallbackInProgress is set.
        call?.cancel()
    }

    // MARK: - Start signed upload

    fun handleResponse(response: ApiResponse<JSONObject>) {
        // A missing signature result switches straight to the direct upload.
        if (response.result == null) {
            logInfo("Could not sign upload, ${response.status}: $logPath")

            uploadDirectly()
        } else if (progress?.invoke(0f) ?: true) {
            logDebug("Starting signed upload: $logPath")

            val request = Request.Builder().apply {
                url(baseUrl)

                tag(key)

                post(
                    MultipartBody.Builder().run {
                        // These fields must match the policy conditions signed below. The file
                        // part is added last, as S3 POST uploads require.
                        addFormDataPart("Content-Type", mimeType)
                        addFormDataPart("Cache-Control", "max-age=315360000")
                        addFormDataPart("acl", "public-read")
                        addFormDataPart("success_action_status", "200")
                        addFormDataPart("key", key)
                        addFormDataPart("AWSAccessKeyId", s3Key)
                        addFormDataPart("policy", response.result!!.getString("policy"))
                        addFormDataPart("signature", response.result!!.getString("signature"))

                        addPart(
                            MultipartBody.Part.createFormData(
                                "file",
                                fileName,
                                SignedFileBody(
                                    cachedFile,
                                    mimeType,
                                    progressValue,
                                    logPath,
                                    progress,
                                    ::complete,
                                    url,
                                    key
                                )
                            )
                        )

                        build()
                    }
                )
            }.build()

            // Kept so that uploadDirectly can cancel it.
            call = FileUpload.client().newCall(request).apply {
                enqueue(
                    SignedUploadCallback(
                        logPath,
                        ::uploadDirectly,
                        ::complete,
                        url,
                        key
                    )
                )
            }
        } else {
            complete(FileUpload.CANCELED, url, key)
        }
    }

    // MARK: - Sign upload

    if (s3Key.isEmpty()) {
        // Without a stored access key, config is fetched. If it carries "s3_key", the whole upload
        // restarts with the same arguments, and that nested call reports through the same
        // completion.
        withConfig { response ->
            if (response.result?.has("s3_key") == true)
                uploadFileToS3(file, folder, logUrl, confirmedExtension, projectId, bucket, bucketIdent, progress, completion)
            else {
                // The error is logged only when config answered without a key. Either way, FAILED
                // is reported after 10 ms.
                response.result?.let { logError(Exception("Unable to upload file, S3 access key missing from config!")) }

                if (completion != null)
                    runDelayed(10L) {
                        completion.invoke(FileUpload.FAILED, url, key, false)
                    }
            }
        }
    } else {
        val calendar = Calendar.getInstance()
        // The signed policy expires one day from now.
        calendar.add(Calendar.DAY_OF_YEAR, 1)

        // The conditions pin the bucket, type, caching, ACL, status and exact key, and allow 0 to
        // 150000000 bytes.
        val joParams = JSONObject()
            .put("expiration", utcDateFormat.format(calendar.time))
            .put(
                "conditions",
                JSONArray()
                    .put(JSONObject().put("bucket", bucket))
                    .put(JSONObject().put("Content-Type", mimeType))
                    .put(JSONObject().put("Cache-Control", "max-age=315360000"))
                    .put(JSONObject().put("acl", "public-read"))
                    .put(JSONObject().put("success_action_status", "200"))
                    .put(JSONObject().put("key", key))
                    .put(JSONArray().put("content-length-range").put(0).put(150000000))
            )

        logDebug("Signing upload: $logPath")
        // IPv4 is forced when no user is logged in, and the signing answer flows into
        // handleResponse.
        FirestarterK(
            this,
            "upload",
            joParams.toAuthResponse(),
            forceIPv4 = !isLoggedIn,
            completion = ::handleResponse
        )
    }

    // Returns immediately; the upload outcome arrives only through completion.
    return url
}
