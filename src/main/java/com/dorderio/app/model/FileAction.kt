package com.dorderio.app.model

/** What a failed file job offers the user: contact support, or upload another file */
enum class FileAction { CONTACT, UPLOAD_OTHER }
