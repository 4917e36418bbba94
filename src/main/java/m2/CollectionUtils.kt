package m2

import com.dorderio.app.model.Cache
import com.dorderio.app.model.LayoutFormat

/** Helpers for the cached format lists. */
object CollectionUtils {
    /** A snapshot of [list] (Cache.formats is a synchronized list), safe to iterate off the main thread. */
    fun formats(list: List<LayoutFormat>): List<LayoutFormat> = synchronized(list) { list.toList() }

    /** The catalog format whose layout is [layoutId] (its key), from the user's or the full catalog. */
    fun layoutFor(layoutId: String): LayoutFormat? =
        formats(Cache.formats).firstOrNull { it.key == layoutId } ?: Cache.defaultFormats.firstOrNull { it.key == layoutId }
}
