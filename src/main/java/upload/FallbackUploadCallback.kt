/*
 * Reports the direct upload's outcome to [complete] as COMPLETED, FAILED or CANCELED with the
 * given path and key; each non-success first goes to handleUploadFailure, logged as "folder:
 * logPath".
 */
package upload

import com.dorderio.app.utilities.FileUpload
import com.dorderio.app.utilities.handleUploadFailure
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/** The answer of the direct upload: a 2xx completes it at [path]; anything else fails it. */
class FallbackUploadCallback(
    private val logPath: String,
    private val complete: (FileUpload, String, String) -> Unit,
    private val path: String,
    private val key: String,
    private val folder: String
) : Callback {
    override fun onResponse(call: Call, response: Response) {
        // use closes the response on both branches, though only its status is read.
        response.use {
            if (it.isSuccessful) complete(FileUpload.COMPLETED, path, key)
            else {
                handleUploadFailure(IOException("HTTP ${it.code}"), "$folder: $logPath", true)
                complete(FileUpload.FAILED, path, key)
            }
        }
    }

    override fun onFailure(call: Call, e: IOException) {
        handleUploadFailure(e, "$folder: $logPath", true)
        // A call canceled on the client reports CANCELED; any other I/O error reports FAILED.
        complete(if (call.isCanceled()) FileUpload.CANCELED else FileUpload.FAILED, path, key)
    }
}
