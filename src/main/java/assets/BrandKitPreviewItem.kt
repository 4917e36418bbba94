package assets

import com.dorderio.app.model.Asset
import org.json.JSONObject

/** A brand-kit asset shown by its preview: an image, or a video ([mediaType] 2) shown by its thumbnail */
class BrandKitPreviewItem(type: String = "IMAGE") : Asset(type) {
    constructor(json: JSONObject) : this() {
        readFrom(json)
    }
}
