/*
 * Packs a format's width, height and unit into JSON, leaving out null values.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.LayoutFormat
import org.json.JSONObject

internal fun layoutSizeJson(format: LayoutFormat?): JSONObject = JSONObject()
    .put("width", format?.width)
    .put("height", format?.height)
    .put("unit", format?.unit)
