package pages

import com.dorderio.app.model.Project
import com.google.gson.annotations.SerializedName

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

    val imageUrl: String get() = url

    /** The page's format key, else (with [fallback]) the project's */
    fun formatId(project: Project, fallback: Boolean): String? = format ?: if (fallback) project.format else null

    /** The page image at another size ("/344/", "/1754/" ...) */
    fun urlForSize(size: String): String = url.replaceFirst(sizeSegment, size)

    fun getUrl(size: String): String = urlForSize(size)

    fun thumbUrl(size: String): String = urlForSize(size)

    /** How logs name the page */
    fun debugName(): String = "page $id of $projectId"

    private companion object {
        /** The size folder of an image URL ("/877/") */
        val sizeSegment = Regex("/(344|877|1754)/")
    }

    override fun equals(other: Any?): Boolean = other is Page && other.id == id && other.url == url

    override fun hashCode(): Int = id.hashCode()
}
