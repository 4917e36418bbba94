package pages

import com.dorderio.app.model.Project
import com.google.gson.annotations.SerializedName
import java.io.File

/** A page of a project or template */
class Page {
    @SerializedName("id")
    var id: Long = 0L

    @SerializedName("project_id")
    var projectId: String = ""
        get() = field ?: ""

    /** The page image (877 px wide) */
    @SerializedName("url")
    var url: String = ""
        get() = field ?: ""

    @SerializedName("format")
    var format: String? = null

    @SerializedName("width")
    var width: Float = 0f

    @SerializedName("height")
    var height: Float = 0f

    /** Last change, in seconds */
    @SerializedName("timestamp")
    var timestamp: Long = 0L

    /** An image page's own image (URL), if it is one */
    @SerializedName("image")
    var image: String? = null

    /** An image page's local file, before upload */
    @SerializedName("image_file")
    var imageFile: String? = null

    /** Last change of the page's design, in seconds */
    @SerializedName("last_modified")
    var lastModified: Long = 0L

    @SerializedName("unit")
    var unit: String? = null

    val imageUrl: String get() = url

    val pageId: Long get() = id

    /** The page's design id, as the history preferences key it */
    val designId: String get() = id.toString()

    /** The copy of the page's design kept on the device while its edits are not saved */
    val localFile: File get() = File(localDir, "page_$id.svg")

    val file: File get() = localFile

    /** The page's format key, else (with [fallback]) the project's */
    fun formatId(project: Project, fallback: Boolean): String? = format ?: if (fallback) project.format else null

    /** The page image at another size ("/344/", "/1754/" ...) */
    fun urlForSize(size: String): String = url.replaceFirst(sizeSegment, size)

    fun getUrl(size: String): String = urlForSize(size)

    fun thumbUrl(size: String): String = urlForSize(size)

    fun displayUrl(size: String): String = urlForSize(size)

    /** How logs name the page */
    fun debugName(): String = "page $id of $projectId"

    companion object {
        /** The size folder of an image URL ("/877/") */
        private val sizeSegment = Regex("/(344|877|1754)/")

        /** Where local copies of pages are kept (the app's cache directory on a device) */
        var localDir: File = File(System.getProperty("java.io.tmpdir") ?: ".", "pages").apply { mkdirs() }
    }

    override fun equals(other: Any?): Boolean = other is Page && other.id == id && other.url == url

    override fun hashCode(): Int = id.hashCode()
}
