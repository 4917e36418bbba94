/*
 * Ends onboarding by returning an OK result that carries the onboarding workspace, then opens the
 * business onboarding progress screen for the same company and workspace.
 */
package com.dorderio.app.activity

import android.app.Activity
import android.content.Intent
import com.dorderio.app.utilities.isUsageEnabled
import com.dorderio.app.utilities.setOrientationLock
import com.dorderio.core.util.newIntent

internal fun TemplateAutomationActivity.finishOnboarding(wasLocked: Boolean) {
    setResult(Activity.RESULT_OK, Intent().putExtra("argOnboardingWorkspaceForCustomization", onboardingWorkspace))
    // Orientation is locked again only if it was locked before and isUsageEnabled is true.
    if (wasLocked && isUsageEnabled)
        setOrientationLock(true)

    startActivityForResult(newIntent<BusinessOnboardingProgressActivity>(
        Pair("argCompanyId", companyId),
        Pair("argOnboardingWorkspaceForCustomization", onboardingWorkspace)
    ), 9201)
}
