package com.dorderio.app.utilities

import android.content.Context
import android.graphics.Picture
import com.pixplicity.sharp.Sharp
import java.io.File
import java.io.IOException

/** A new empty file in the cache for a fetched file, or null when none can be made. */
fun Context.createCacheFile(): File? = try {
    File.createTempFile("fetched", null, File(cacheDir, "shared").apply { mkdirs() })
} catch (e: IOException) {
    null
}

/** The picture [sharp] parses to, or null when it is not a valid SVG. */
fun svgPictureOrNull(sharp: Sharp): Picture? = try {
    sharp.sharpPicture.picture
} catch (t: Throwable) {
    null
}
