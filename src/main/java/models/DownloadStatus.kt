package models

import com.dorderio.app.model.FileAction
import com.google.gson.annotations.SerializedName

/** How a requested download ended when it failed: what to tell the user and what to offer */
class DownloadStatus(
    @SerializedName("title") val title: String = "",
    @SerializedName("message") val message: String? = null,
    @SerializedName("url") val url: String? = null,
    @SerializedName("file_action") val fileAction: FileAction? = null
)
