package com.dorderio.app.model

import android.content.Context
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/** Server responses by request URL, kept so that a screen can show them before it asks again */
internal val responseCache: MutableMap<String, String> = ConcurrentHashMap()

/** Conversion data (what a PDF conversion offers) by its URL */
internal val conversionDataCache: MutableMap<String, String> = ConcurrentHashMap()

/** Follow status of other users by user id */
internal val followStatusCache: MutableMap<String, Int> = ConcurrentHashMap()

/** Image files cached by URL */
internal val imageCache: MutableMap<String, String> = ConcurrentHashMap()

/**
 * Puts [project] in the cached project lists: where a list already holds it (same encoded id) the
 * entry is replaced, else it is added to the lists of [folderId] (their data key ends with
 * "_folderId"), at the top with [addToTop]. [notify] tells the screens (cmdUpdateProject).
 */
fun Context?.cacheProject(
    project: Project,
    folderId: Long? = null,
    id: String? = null,
    notify: Boolean = false,
    addToTop: Boolean = false,
    document: Boolean = false,
    flush: Boolean = true
) {
    var found = false
    for (list in Cache.projects.values) synchronized(list) {
        val i = list.indexOfFirst { it == project || id != null && it.encodedId == id }
        if (i >= 0) {
            list[i] = project
            found = true
        }
    }
    if (!found && folderId != null) {
        for ((key, list) in Cache.projects) if (key.endsWith("_$folderId")) synchronized(list) {
            if (addToTop) list.add(0, project) else list.add(project)
        }
    }
    if (notify)
        Event("cmdUpdateProject", project = project).send()
}

fun cacheProject(context: Context?, project: Project) = context.cacheProject(project)

/** A project changed (its link, permissions ...): the cached copies are replaced and screens told */
fun Context?.updateCachedProject(project: Project) = cacheProject(project, notify = true)

/** Drops [project] from every cached list and tells the project lists (cmdUpdateProjects) */
fun Context?.removeCachedProject(project: Project) {
    for (list in Cache.projects.values) synchronized(list) { list.removeAll { it == project } }
    Event("cmdUpdateProjects").send()
}

fun Context?.updateInCache(project: Project) = updateCachedProject(project)

fun Context?.deleteFromCache(project: Project) = removeCachedProject(project)

/** Stores [list] as the projects of this data key */
fun String.saveProjects(list: List<Project>) {
    Cache.projects[this] = list.toMutableList()
}

/** Removes [project] from this list, which is the one cached under [dataKey] */
fun MutableList<Project>.removeProject(dataKey: String, project: Project) {
    synchronized(this) { removeAll { it == project } }
    Cache.projects[dataKey] = this
}

/** Stores the folders of a data key */
fun saveFolders(key: String, folders: List<Any>) {
    Cache.folders[key] = folders.toMutableList()
}

/** Keeps a server response for [url] */
fun storeInCache(url: String, response: Any) {
    responseCache[url] = response.toString()
}

fun cacheResponse(url: String, response: Any) = storeInCache(url, response)

/** The response kept for [url], if any */
fun cachedResponse(url: String): String? = responseCache[url]

/** A request on the business API host: the path with its query, and the host. */
fun apiRequest(path: String, query: String): Pair<String, String> = Pair(path + query, config.ApiEndpoint.current.apiUrl())

/** Notes that the image of [url] is stored at [cachePath] */
fun cacheImage(context: Context?, url: String, cachePath: String) {
    if (File(cachePath).exists())
        imageCache[url] = cachePath
}

/** The cached file of the image at [url], if it is still there */
fun cachedImage(url: String): String? = imageCache[url]?.takeIf { File(it).exists() }

/** Notes whether the user follows [userId] now ([status]); [notify] tells the screens */
fun updateFollowStatus(userId: String, status: Int, notify: Boolean) {
    followStatusCache[userId] = status
    if (notify)
        Event("cmdFollowStatusChanged", number = status, id = userId).send()
}

fun followStatus(userId: String): Int? = followStatusCache[userId]

/** The conversion data fetched for [url], null when not fetched yet */
fun getConversionData(url: String): String? = conversionDataCache[url]

fun setConversionData(url: String, data: String) {
    conversionDataCache[url] = data
}
