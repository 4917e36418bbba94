package upload

import com.dorderio.app.utilities.FileUpload
import com.dorderio.app.utilities.SignedFileBody
import java.io.File

/** The file part of a direct (fallback) upload; reports progress like the signed upload's. */
class ProgressRequestBody(
    file: File,
    mimeType: String,
    progressValue: Float,
    logPath: String,
    progress: ((Float) -> Boolean)?,
    complete: (FileUpload, String, String) -> Unit,
    url: String,
    key: String
) : SignedFileBody(file, mimeType, progressValue, logPath, progress, complete, url, key)
