package com.dorderio.app.activity.main

import com.dorderio.app.model.ElementType
import org.json.JSONObject

/**
 * One selected element from the editor's selection array: its id and the ordinal of its ElementType
 * (unknown types count as image). [withType] false keeps -1 as type.
 */
class ElementsFromJson(private val activity: DesignEditorActivity, private val withType: Boolean) : (JSONObject) -> Pair<String, Int> {
    override fun invoke(jo: JSONObject): Pair<String, Int> {
        val type = if (withType) (ElementType.values().firstOrNull { it.name == jo.optString("type") } ?: ElementType.image).ordinal else -1
        return jo.optString("id") to type
    }
}
