/*
 * Shows an indefinite snackbar while new content is created, with an OK action that adds a
 * progress view to the snackbar.
 */
package com.dorderio.app.activity

import com.dorderio.app.model.AutomationType
import com.dorderio.core.base.getColorInt
import com.dorderio.core.base.getStringFormat
import com.dorderio.core.util.fromHtml
import com.dorderio.menus.R
import com.google.android.material.snackbar.Snackbar

/**
 * The message always opens with a bold heading. For any automation type other than TEMPLATE, a
 * second line names the campaign or company, or onboardingWorkspace when that name is null. The
 * `!!` throws if fromHtml returns null.
 */
internal fun TemplateAutomationActivity.createSubmitSnackbar(campaignOrCompanyName: String?) = showSnackbar(
    (
        "<b>${com.dorderio.core.base.getString(R.string.creating_new_content)}</b>" +
            if (automationType == AutomationType.TEMPLATE) ""
            else "<br/>${getStringFormat(R.string.processing_s_this_may_take_a_while_please_check_your_notifications_for_progress, campaignOrCompanyName ?: onboardingWorkspace)}"
    ).fromHtml()!!,
    Snackbar.LENGTH_INDEFINITE,
    getColorInt(R.color.gray_themed),
    com.dorderio.core.base.getString(android.R.string.ok),
    TemplateAutomationActivitySubmitAction(this)
)
