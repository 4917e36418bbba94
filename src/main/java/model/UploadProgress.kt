package model

/** How far a file upload is: [progress] of 100, or unknown ([isIndeterminate]) */
class UploadProgress(val progress: Int = 0, val isIndeterminate: Boolean = false)
