package assets

import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Asset
import com.dorderio.app.model.brandKitContents
import org.json.JSONObject

/**
 * An entry of a brand kit's contents: the value filled in for a field ([key]), either as [text]
 * or as another asset of the kit ([assetId], a colour or a logo).
 */
class AssetItem(type: String = "CONTENT") : Asset(type) {
    var key: String? = null
    var text: String? = null
    var assetId: Long = 0L

    constructor(json: JSONObject) : this() {
        readFrom(json)
        if (type.isEmpty()) type = "CONTENT"
        key = json.optString("key").takeIf { it.isNotEmpty() }
        text = json.optString("text").takeIf { json.has("text") && !json.isNull("text") }
        assetId = json.optLong("asset_id")
    }

    /** The asset the entry stands for in [context]: the kit's asset it names, else the entry itself */
    fun assetFor(context: BrandKitContext): Asset? =
        if (assetId != 0L) brandKitContents(context)?.firstOrNull { it.id == assetId && it !== this } ?: this else this
}
