/*
 * Handles one page of the template list request for the Templates screen. A usable body is parsed,
 * hidden templates and templates without pages are dropped, and the rest goes into
 * Cache.itemLists, replacing the list on refresh or appending otherwise. Only when dataKey equals
 * transitionPrefix does the visible list change and more pages get requested. After a refresh, the
 * template whose creation last failed is selected again if it is in the page.
 */
package com.dorderio.app.fragments

import com.dorderio.app.network.AnyApiResponse as ApiResponse
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.utilities.showErrorMessage
import com.dorderio.core.util.fromJson
import com.dorderio.core.util.toastResource
import com.dorderio.menus.R
import config.ApiEndpoint
import com.dorderio.app.model.ListItem
import data.Pagination
import com.dorderio.app.model.Template
import com.dorderio.core.util.Logger
import org.json.JSONArray
import tokens.TemplateListTypeToken
import com.dorderio.core.util.isAttached

/**
 * paginationData is changed in place, so the caller's Pagination object carries page, offset and
 * hasMore into the next request.
 */
internal class BrandingTemplatesResponse(val outer: Templates, val refresh: Boolean, paginationData: Pagination, templatesApi: Pair<*, String?>, limit: Int, dataKey: String, baseDataKey: String) : Function1<ApiResponse, Unit> {
    val paginationData = paginationData
    val templatesApi = templatesApi
    val limit = limit
    val dataKey = dataKey
    val baseDataKey = baseDataKey

    override fun invoke(response: ApiResponse) {
        // A reply that arrives after the fragment is detached changes neither the cache nor the
        // views.
        if (!outer.isAttached())
            return

        with(outer) {
            // A null body with a code below 300 counts as an empty page, and a null body with code
            // 300 or more counts as a failure. A non-null body is taken as the page whatever the
            // code.
            val json = if (response.body != null || response.code < 300) response.body as JSONArray? ?: JSONArray() else null

            if (json == null) {
                // A failure for a key that is not on screen only ends the refresh.
                if (dataKey == transitionPrefix) {
                    if (isEmpty())
                        refreshAdapter()

                    if (isScreenVisible)
                        showErrorMessage(R.string.could_not_fetch_templates)
                }

                refreshComplete()
            } else {
                if (refresh) {
                    paginationData.page = 0
                    paginationData.offset = 0
                }

                val list = fromJson(json.toString(), TemplateListTypeToken())?.mapNotNull {
                    if (it.hidden)
                        null
                    else if (it.pages.isEmpty()) {
                        Logger.logException(Exception("Template ${it.name} (${it.id}) has no pages"))
                        null
                    } else
                        it
                } ?: emptyList()

                if (screen != Screen.GENERATED_TEMPLATES) {
                    // The offset counts raw array entries, including the hidden and pageless ones
                    // filtered out, so the next request starts after them. More pages are expected
                    // only for the TEMPLATES path and a full page: with a limit of 20, 20 entries
                    // keep paging and 19 stop.
                    paginationData.offset = paginationData.offset + json.length()
                    paginationData.hasMore =
                        (templatesApi.second == ApiEndpoint.TEMPLATES.path ||
                            templatesApi.second == ApiEndpoint.TEMPLATES.path) &&
                            json.length() == limit

                    if (refresh) {
                        Cache.itemLists[dataKey] = list.toMutableList<ListItem>()
                        markCached(dataKey)
                    } else
                        Cache.itemLists[dataKey]?.addAll(list)

                    if (dataKey == transitionPrefix) {
                        if (refresh)
                            onItemsLoaded(list)
                        else
                            addItems(list)
                    }

                    refreshComplete()
                } else {
                    // On the generated-templates screen the page is cached under baseDataKey and
                    // pagination is not advanced; for the shown key a refresh continues through
                    // loadItems instead of filling the adapter here.
                    if (refresh) {
                        Cache.itemLists[baseDataKey] = list.toMutableList<ListItem>()
                        markCached(baseDataKey)

                        if (dataKey == transitionPrefix)
                            loadItems(refresh)
                        else
                            refreshComplete()
                    } else {
                        Cache.itemLists[baseDataKey]?.addAll(list)
                        refreshComplete()
                    }
                }

                // The id is looked up in the filtered list, so a hidden or pageless template
                // counts as missing and gives the error toast.
                if (refresh && lastFailedTemplateId != null) {
                    val failed = list.firstOrNull { it.id == lastFailedTemplateId }

                    if (failed != null) {
                        previousFailedTemplateId = failed.id
                        selectWithDefaults(null, list.indexOf(failed), failed)
                    } else
                        toastResource(R.string.unfortunately_an_error_has_occurred_please_try_again_etc)
                }

                if (refresh)
                    lastFailedTemplateId = null

                // An empty page stops the chain of further loads.
                if (dataKey == transitionPrefix && json.length() > 0)
                    loadMoreIfNeeded()
            }

            Logger.log("items.size: ${items.size}")
        }
    }
}
