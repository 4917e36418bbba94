/*
 * Decides what to do after a create-project response did not succeed, given the credit count the
 * user has afterwards. Unknown credits show a generic error. Fewer credits than the template uses
 * are logged and toasted. A first failure for a template sets lastFailedTemplateId and refreshes,
 * so the response handlers select it again. A repeated failure, where the id is already the last
 * or previous failed one, is logged and opens a contact dialog.
 */
package com.dorderio.app.fragments

import android.view.View
import com.dorderio.app.network.AnyApiResponse as ApiResponse
import com.dorderio.app.network.formatForLog
import com.dorderio.app.utilities.showContactErrorDialog
import com.dorderio.app.utilities.showGenericError
import com.dorderio.core.util.toLogString
import com.dorderio.core.util.toast
import com.dorderio.menus.R
import com.dorderio.core.util.Logger
import com.dorderio.core.base.resString as localizedString

internal class CreateProjectCreditsHandler(val outer: CreateProjectFromTemplate, val response: ApiResponse) : kotlin.jvm.functions.Function1<Int?, Unit> {
    override fun invoke(credits: Int?) {
        with(outer) {
            templates.setProgressVisibility(View.GONE)

            when {
                credits == null -> templates.showGenericError()

                credits < usingCredit ->  {//The request failed possibly because the user had not enough credits
                    Logger.logException(Exception("Create project ${this@CreateProjectCreditsHandler.response.code} ${formatForLog(this@CreateProjectCreditsHandler.response.body.toString())}, not enough credits"))

                    templates.toast("${localizedString(R.string.terrible_failure)}\n${localizedString(R.string.please_try_again_soon)}")
                }

                // onRefresh reloads the templates, and BrandingTemplatesResponse or
                // BrandingTemplatePagesResponse then reselects this id and records it as
                // previousFailedTemplateId, so only one automatic retry happens.
                templateId != templates.lastFailedTemplateId && templateId != templates.previousFailedTemplateId -> {
                    templates.lastFailedTemplateId = templateId
                    templates.onRefresh()
                }

                else -> {
                    val item = templates.items.getOrNull(position)
                    Logger.logException(Exception("Create project ${this@CreateProjectCreditsHandler.response.code} ${formatForLog(this@CreateProjectCreditsHandler.response.body.toString())} with $credits credits for template ${item?.toLogString()}"))
                    templates.lifecycleActivity?.showContactErrorDialog("create_project_${this@CreateProjectCreditsHandler.response.code}_despite_enough_credits", messageRes = R.string.failed_to_create_project_from_template_please_contact_s)
                }
            }
        }
    }
}
