package com.dorderio.app.fragments

import androidx.fragment.app.Fragment
import com.dorderio.app.utilities.App
import com.dorderio.core.util.fromJson
import com.dorderio.app.utilities.showContactErrorDialog

// Helpers the template pickers (Templates and its response handlers) call on their own package.

/** The app is installed on the device of [fragment]. */
fun App.isInstalled(fragment: Fragment): Boolean = fragment.context?.let { isInstalled(it) } ?: false

/** [px] in dp. */
fun pxToDp(px: Float): Float = px / com.dorderio.core.base.displayMetrics.density

/** Items loaded so far. */
val data.Pagination.count: Int get() = offset

/** 0 once the activity is destroyed, else its lifecycle state's rank (started, resumed...). */
val com.dorderio.core.activity.ToolbarActivity.state: Int get() = if (isDestroyed) 0 else lifecycle.currentState.ordinal

/** The activity is in the foreground (resumed). */
val com.dorderio.core.activity.ToolbarActivity.isInForeground: Boolean
    get() = lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)

/** The request failed before any answer from the server (no connection). */
val com.dorderio.app.network.ApiResponse<*>.networkError: Boolean get() = status <= 0 || status in com.dorderio.app.network.CODE_IO..com.dorderio.app.network.CODE_UNKNOWN_HOST

/** Reloads a screen: a list refreshes, a pager refreshes its current page. */
fun com.dorderio.core.fragment.ScreenFragment.refresh() {
    (this as? com.dorderio.core.fragment.RecyclerFragment<*>)?.refresh() ?: (this as? com.dorderio.core.base.Pager)?.refresh()
}

fun Fragment.toast(resId: Int) = context?.let { android.widget.Toast.makeText(it, resId, android.widget.Toast.LENGTH_SHORT).show() }

/** What a Templates screen remembers of a failed project creation (its response handlers' state). */
private class FailureState {
    var lastFailedTemplateId: Long? = null
    var previousFailedTemplateId: Long? = null
    var hasConnectionError = false
}

private val failures = java.util.WeakHashMap<Templates, FailureState>()
private val Templates.failure: FailureState get() = synchronized(failures) { failures.getOrPut(this) { FailureState() } }

/** The template whose creation failed and is retried once the list has refreshed. */
var Templates.lastFailedTemplateId: Long?
    get() = failure.lastFailedTemplateId
    set(value) { failure.lastFailedTemplateId = value }

/** The template retried already; a second failure goes to support instead of another retry. */
var Templates.previousFailedTemplateId: Long?
    get() = failure.previousFailedTemplateId
    set(value) { failure.previousFailedTemplateId = value }

var Templates.hasConnectionError: Boolean
    get() = failure.hasConnectionError
    set(value) { failure.hasConnectionError = value }

/** The key of the list on screen (its cache and transition prefix). */
val Templates.transitionPrefix: String get() = getTransitionPrefix()

val Templates.isScreenVisible: Boolean get() = isVisibleToUser

/** Lists of a company's (brand) templates. */
val Templates.isBrandTemplates: Boolean get() = companyAccount

/** Selects [item] at [position] with the screen's own restrictions. */
fun Templates.selectWithDefaults(v: android.view.View?, position: Int, item: models.TemplateItem) {
    select(v ?: view ?: return, position, item)
}

/** The contact-support dialog for [reason] with the message [messageRes]. */
fun android.app.Activity.showContactErrorDialog(reason: String, messageRes: Int) = showContactErrorDialog(reason, message = messageRes)

/** A page request finished. */
fun Templates.refreshComplete() = checkPagination()

/** The list of [dataKey] was fetched now. */
fun Templates.markCached(dataKey: String) = markRefreshed(dataKey)

/** Shows a freshly loaded first page. */
fun Templates.onItemsLoaded(list: List<com.dorderio.app.model.ListItem>) = setItems(list.filterIsInstance<models.TemplateItem>())

/** Shows a further page of loaded items. */
fun Templates.addItems(list: ArrayList<com.dorderio.app.model.ListItem>) = addItems(list.filterIsInstance<models.TemplateItem>())

/** The cached list of [dataKey] was replaced. */
fun Templates.updateItems(dataKey: String) = markRefreshed(dataKey)

val Templates.pickTemplateFlow: PickTemplateFlow get() = flow

/** The name files of this list's format are kept under (grids are drawn per format). */
val Templates.format: String?
    get() = layoutFormat?.let { it.key.ifEmpty { "${it.width.toInt()}x${it.height.toInt()}${it.unit}" } } ?: "grid"

fun Templates.formatForItem(item: com.dorderio.app.model.ListItem): String? = format

/** Loads the next page if the end of the list is in view. */
fun Templates.loadMoreIfNeeded() = checkPagination()

fun Templates.refreshAdapter() = reloadItems()

/** Opens the editor for a picked template (see loadEditorForProjectAndSetFormatAndParams). */
fun Templates.loadEditor(
    position: Int, item: com.dorderio.app.model.ListItem, view: android.view.View?, format: com.dorderio.app.model.LayoutFormat?,
    addToProject: Boolean, project: com.dorderio.app.model.Project?, templateDocumentId: String?, addContent: Boolean,
    params: org.json.JSONObject?, projectId: String?, moveToPageNumber: Int?, folderId: Long
) = loadEditorForProjectAndSetFormatAndParams(
    position, item as models.TemplateItem, view, format, addToProject, project, templateDocumentId, addContent, params,
    projectId, moveToPageNumber, folderId
)

fun Fragment.showErrorMessage(resId: Int) = context?.let { android.widget.Toast.makeText(it, resId, android.widget.Toast.LENGTH_LONG).show() }

fun Fragment.toastResource(resId: Int) = com.dorderio.core.util.toastResource(this, resId)

/** Parses [json] with [type]. */
fun <T> fromJson(json: String?, type: com.google.gson.reflect.TypeToken<T>): T? = json.fromJson(type)

/** An event carrying [data]. */
fun Event(name: String, data: Any): com.dorderio.app.model.Event = com.dorderio.app.model.Event(name, data = data)

/**
 * A project creation from a template under way: what [Templates.createProjectFromTemplate] was
 * called with, for its response handlers to retry or report it.
 */
class CreateProjectFromTemplate(
    val templates: Templates,
    val position: Int,
    val templateId: Long?,
    val formatId: Long,
    val premium: Boolean,
    val usingCredit: Int,
    val joParams: org.json.JSONObject,
    val action: (com.dorderio.app.model.Project?, String, Long) -> Unit
)

/** The only formats the server configuration allows (null: all). */
val config.AppConfig.Companion.allowedFormatIds: List<Long>?
    get() = com.dorderio.app.Dorderio.config?.optJSONArray("allowed_format_ids")?.let { a -> (0 until a.length()).map { a.optLong(it) } }

/** The format settings screen. */
val config.AppConfig.Companion.settingsPage: com.dorderio.core.base.ScreenType get() = com.dorderio.app.Screen.BLANK

/** Opens [screens] (the last on top) in this activity's container. */
fun com.dorderio.core.activity.ToolbarActivity.open(screens: List<com.dorderio.core.base.ScreenType>) {
    screens.forEach { replaceScreen(it.create() as com.dorderio.core.fragment.ScreenFragment, com.dorderio.menus.R.id.container, com.dorderio.core.fragment.Transition.OPEN, true, true) }
}
