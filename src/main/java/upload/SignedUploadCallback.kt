package upload

import com.dorderio.app.utilities.FileUpload
import com.dorderio.app.utilities.handleUploadFailure
import com.dorderio.core.util.logDebug
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * The answer of the signed (S3) upload: a 2xx completes it at [url]; a failure or any other status
 * starts the direct upload instead. A canceled call reports nothing.
 */
class SignedUploadCallback(
    private val logPath: String,
    private val uploadDirectly: () -> Unit,
    private val complete: (FileUpload, String, String) -> Unit,
    private val url: String,
    private val key: String
) : Callback {
    override fun onResponse(call: Call, response: Response) {
        response.use {
            if (it.isSuccessful) complete(FileUpload.COMPLETED, url, key)
            else {
                logDebug("Signed upload of $logPath failed with ${it.code}, uploading directly")
                uploadDirectly()
            }
        }
    }

    override fun onFailure(call: Call, e: IOException) {
        if (call.isCanceled()) return
        handleUploadFailure(e, logPath, false)
        uploadDirectly()
    }
}
