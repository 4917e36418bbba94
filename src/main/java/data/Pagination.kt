package data

/**
 * Where a paged list stands: the last [page] loaded (1-based, 0 before the first) or the [offset]
 * of the next request, and whether more can be loaded.
 */
class Pagination(
    var page: Int = 0,
    var offset: Int = 0,
    var hasNext: Boolean = true
) {
    /** For lists loaded by ranges (photo grids by photo count): the last one loaded */
    var loadedTo: Int = 0

    /** Where the next page starts, for lists paged by cursor (null: the first page) */
    var cursor: String? = null

    var hasMore: Boolean
        get() = hasNext
        set(value) {
            hasNext = value
        }

    /** Items loaded so far */
    fun itemCount(): Int = offset
}
