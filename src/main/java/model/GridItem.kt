package model

import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * A photo grid of the grid templates: its [arrangement] of photo cells, and its number ([index])
 * among the grids with as many photos. Its SVG is kept in a file per format and grid.
 */
class GridItem(val arrangement: JSONObject) : models.GridTemplate(arrangement) {
    override var index: Int = 0

    /** The photo cells */
    override val photos: JSONArray = arrangement.optJSONArray("photos") ?: JSONArray().apply { arrangement.keys().forEach { put(arrangement.opt(it)) } }

    /** The grid's SVG for format [key] (the screenshot variant with [forScreenshot]) */
    fun getFile(key: String, forScreenshot: Boolean): File =
        File(dir, "grid_${key}_${photos.length()}_$index${if (forScreenshot) "_screenshot" else ""}.svg")

    companion object {
        /** Where grid files are kept (the app's cache directory on a device) */
        var dir: File = File(System.getProperty("java.io.tmpdir") ?: ".", "grids").apply { mkdirs() }
    }
}
