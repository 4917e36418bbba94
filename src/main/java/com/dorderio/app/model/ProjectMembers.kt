package com.dorderio.app.model

import android.content.Context
import com.dorderio.core.activity.ToolbarActivity
import pages.Page

// Members of Project that callers written against other shapes of the class use.

/** The project's name (its title) */
var Project.name: String
    get() = title
    set(value) {
        title = value
    }

var Project.teamShared: Boolean
    get() = isTeamShared
    set(value) {
        isTeamShared = value
    }

val Project.isRawPdf: Boolean get() = rawPdf

/** The design's numeric id on the server */
val Project.designId: Long get() = id

/** The designs (pages) of the project */
val Project.designs: List<Page> get() = pages

/** The page thumbnails (344 px wide), in page order */
val Project.pageThumbUrls: List<String> get() = pages.map { it.urlForSize("/344/") }

/** An entry that stands for a project not created on the server yet (no encoded id) */
val Project.isPlaceholder: Boolean get() = encodedId.isEmpty()

/** A PDF imported into an editable design (not a raw PDF kept as it is) */
fun Project.isImported(): Boolean = isPdf && !rawPdf

/** Another user's project that is shared with the current user */
fun Project.isShared(): Boolean = !isOwnedByCurrentUser

fun Project.set_printable(printable: Boolean) {
    isPrintable = printable
}

/** Deletes the project (or, for a collaborator, leaves it) on the server and drops it from the lists */
fun Project.deleteFromServer(activity: ToolbarActivity) = deleteProjectOnServerAndFromFeed(activity)

fun Project.Companion.deleteOnServerAndFromFeed(project: Project, activity: ToolbarActivity) =
    project.deleteProjectOnServerAndFromFeed(activity)

/** A raw PDF project for a downloaded file, named [fileName] */
fun Project.Companion.createFromUrlWithDefaults(url: String, fileName: String): Project = createFromUrl(url, fileName)

/** Points the editor shortcut at the last edited project ([key], named [name]) */
fun Project.Companion.createLastEditedProject(context: Context, project: Project?, key: String?, name: String?) =
    createShortcut(context, project, key, name ?: project?.title ?: "")
