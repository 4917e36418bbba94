/*
 * Handles the reply that loads one restricted template. The body is parsed into a Template, stored
 * on the Templates screen, swapped into the cached lists, announced with an event and shown by
 * refreshing the adapter. If it is the template whose project creation last failed, it is selected
 * again with defaults; otherwise any pending failure is cleared with a toast.
 */
package com.dorderio.app.fragments

import com.dorderio.app.network.AnyApiResponse as ApiResponse
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.showGenericError
import com.dorderio.core.util.fromJson
import com.dorderio.core.util.toastResource
import com.dorderio.menus.R
import com.dorderio.app.model.Template
import org.json.JSONObject
import tokens.TemplateTypeToken

internal class BrandingTemplatePagesResponse(val templates: Templates) : Function1<ApiResponse, Unit> {
    override fun invoke(response: ApiResponse) {
        with(templates) {
            val t = (response.body as JSONObject?)?.let {
                fromJson(it.toString(), TemplateTypeToken())
            }

            if (t != null) {
                restrictedTemplate = t

                // Only the first entry with the same id in each list is replaced; a list without
                // that id is left alone.
                Cache.itemLists.values.forEach { list ->
                    list.indexOfFirst { it is Template && it.id == t.id }.let { i ->
                        if (i > -1) list[i] = t
                    }
                }

                Event("cmdRestrictedTemplateLoaded", t).send(0L)

                refreshAdapter()

                // Setting previousFailedTemplateId before reselecting means a second failure for
                // this id reaches the contact dialog in CreateProjectCreditsHandler instead of
                // another refresh.
                if (lastFailedTemplateId != null && t.id == lastFailedTemplateId) {
                    lastFailedTemplateId = null
                    previousFailedTemplateId = t.id
                    selectWithDefaults(null, templates.items.indexOf(t), t)
                    templates.refreshComplete()
                    return
                }

                if (lastFailedTemplateId != null) {
                    lastFailedTemplateId = null
                    templates.toastResource(R.string.unfortunately_an_error_has_occurred_please_try_again_etc)
                }
            } else
                templates.showGenericError()

            templates.refreshComplete()
        }
    }
}
