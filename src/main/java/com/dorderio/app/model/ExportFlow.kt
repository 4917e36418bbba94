package com.dorderio.app.model

/** What the user is exporting a design for; the license payment screen names its button after it */
enum class ExportFlow { SHARE, DOWNLOAD, CONVERT, PRINT, SCHEDULE }
