package entities

/**
 * The progress a file job shows in its notification: the job ([tag]), its file or URL, [progress]
 * of [max] (or [indeterminate]), whether it is [done] and the text shown.
 */
class NotificationProgress(
    val tag: Any?,
    val url: String,
    val progress: Int,
    val max: Int,
    val indeterminate: Boolean,
    val done: Boolean,
    val message: String
)
