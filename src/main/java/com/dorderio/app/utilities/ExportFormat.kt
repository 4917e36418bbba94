package com.dorderio.app.utilities

/** What the server renders a design or PDF into: [key] names it in the export request. */
enum class ExportFormat(val key: String, val extension: String) {
    PDF("pdf", "pdf"),
    SMALL_PDF("small_pdf", "pdf"),
    JPG("jpg", "jpg"),
    PNG("png", "png"),
    DOC("docx", "docx");

    /** The file name of the export of [uri]: its last segment with this format's extension. */
    fun fileNameFor(uri: String): String = uri.substringAfterLast('/').substringBefore('?').substringBeforeLast('.') + "." + extension
}
