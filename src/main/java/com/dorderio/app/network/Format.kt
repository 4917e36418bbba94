package com.dorderio.app.network

/** The file type a design or PDF is exported or shared as. */
enum class Format(val extension: String) {
    JPG("jpg"), PNG("png"), PDF("pdf"), DOC("docx");

    val defaultQuality: String get() = if (this == JPG) "90" else "100"
}
