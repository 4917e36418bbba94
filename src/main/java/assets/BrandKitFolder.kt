package assets

import com.dorderio.app.model.Asset
import org.json.JSONObject

/** A folder of brand-kit assets; [folderId] is the folder's own id, which its contents carry */
class BrandKitFolder(type: String = "FOLDER") : Asset(type) {
    constructor(json: JSONObject) : this() {
        readFrom(json)
        type = "FOLDER"
        folderId = json.optLong("id")
    }

    override fun thumbnailUrl(): String = thumbnail ?: ""

    override fun downloadUrl(): String? = null

    fun clone(): BrandKitFolder = copyTo(BrandKitFolder(type))
}
