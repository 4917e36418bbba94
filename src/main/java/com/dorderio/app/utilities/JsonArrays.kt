package com.dorderio.app.utilities

import org.json.JSONArray
import org.json.JSONObject

/** Maps each object of [array] with [map] and adds the non-null results to [into]; returns [into]. */
fun <T, L : MutableCollection<T>> mapJsonArray(array: JSONArray, into: L, map: (JSONObject) -> T?): L {
    for (i in 0 until array.length()) array.optJSONObject(i)?.let(map)?.let { into.add(it) }
    return into
}
