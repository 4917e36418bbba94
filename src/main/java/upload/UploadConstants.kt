/*
 * Holds two lookup tables for uploads: S3 host templates by region and MIME types by file
 * extension.
 */
package upload

/** The S3 hosts by region ident (formatted with the bucket) and the MIME types of uploads. */
object UploadConstants {
    val s3HostFormats: Map<String, String> = mapOf(
        "singapore" to "https://%s.s3-ap-southeast-1.amazonaws.com/singapore",
        "virginia" to "https://%s.s3.amazonaws.com/virginia"
    )

    /**
     * Keys are lower-case extensions without the dot, so "JPG" or ".jpg" find nothing and get
     * returns null; the nullable key type lets an absent extension be looked up as is.
     */
    val mimeTypes: Map<String?, String> = mapOf(
        "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "gif" to "image/gif",
        "webp" to "image/webp", "svg" to "image/svg+xml", "pdf" to "application/pdf", "html" to "text/html",
        "txt" to "text/plain", "log" to "text/plain", "json" to "application/json", "mp4" to "video/mp4",
        "mov" to "video/quicktime", "mp3" to "audio/mpeg", "m4a" to "audio/mp4", "ttf" to "font/ttf", "otf" to "font/otf",
        "doc" to "application/msword", "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
    )
}
