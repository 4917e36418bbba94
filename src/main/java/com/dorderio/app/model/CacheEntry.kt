package com.dorderio.app.model

import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import data.Pagination

/** When a cached list was fetched and whether it must be fetched again */
class CacheEntry(var timestamp: Long = 0L, var stale: Boolean = true) {
    fun setStale(value: Boolean): CacheEntry {
        stale = value
        if (!value) timestamp = System.currentTimeMillis()
        return this
    }

    /** 0 marks the entry as never fetched */
    fun setTimestamp(value: Long): CacheEntry {
        timestamp = value
        if (value == 0L) stale = true
        return this
    }
}

/** Cache entries by key, and the paging state of each list screen */
internal object CacheEntries {
    val entries: MutableMap<String, CacheEntry> = ConcurrentHashMap()
    val paging: MutableMap<Any, Pagination> = WeakHashMap()

    fun clear() {
        entries.clear()
        synchronized(paging) { paging.clear() }
    }
}

/** The entry of a cached list, by the list's key */
fun getCacheEntry(key: String): CacheEntry = CacheEntries.entries.getOrPut(key) { CacheEntry() }

/** The entry of what [owner] (a list screen) shows */
fun cacheFlags(owner: Any): CacheEntry = getCacheEntry(owner.javaClass.name + "@" + System.identityHashCode(owner))

/** The paging state of [owner]'s list; a new screen starts from the first page */
fun paging(owner: Any): Pagination = synchronized(CacheEntries.paging) { CacheEntries.paging.getOrPut(owner) { Pagination() } }

fun pagingState(owner: Any): Pagination = paging(owner)

fun paginationData(owner: Any): Pagination = paging(owner)

fun cachedPage(owner: Any): Pagination = paging(owner)

fun Any.getPagination(): Pagination = paging(this)

val Any.pagination: Pagination @JvmName("paginationOf") get() = paging(this)
