package models

import com.dorderio.app.model.Size
import org.json.JSONArray
import org.json.JSONObject

/** A photo grid: a layout for [photos] photos, the [index]-th of its set */
open class GridTemplate(json: JSONObject) : TemplateItem {
    open val photos: JSONArray = json.optJSONArray("photos") ?: JSONArray()
    open val index: Int = json.optInt("index_in_set", json.optInt("index"))
    val json: JSONObject = json

    override var size: Size? = if (json.has("width") && json.has("height")) Size(json.optInt("width"), json.optInt("height")) else null
}
