package sharing

import com.dorderio.app.model.Project
import com.dorderio.app.network.Format

/**
 * What to do with an export once its download finished (stored per URL): the project, the pages,
 * the app to share it to, the format, whether the pages are zipped, and whether it was a plain
 * download.
 */
class ShareAfterDownloadSettings(
    val project: Project,
    val indices: List<Int>?,
    val receivingPackageName: String?,
    val format: Format,
    val makeZip: Boolean,
    val downloadOnly: Boolean
) {
    /** Its JSON: the preferences keep a stored object's text, which is read back with Gson. */
    override fun toString(): String = com.google.gson.Gson().toJson(this)
}
