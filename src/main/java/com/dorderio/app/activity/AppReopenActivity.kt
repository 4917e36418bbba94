/*
 * Prepares an App Reopen: if the intent names another company the signed-in user belongs to, it
 * switches to it first, otherwise it warns that the user is not a member. Either path then runs
 * reopen, which opens the notifications screen or the default tab as needed and finishes. The
 * number of running activities decides whether a screen must be opened so the user is not left
 * with none.
 */
package com.dorderio.app.activity

import android.content.Intent
import android.os.Bundle

import androidx.core.content.pm.ShortcutManagerCompat

import com.dorderio.app.BottomTab
import com.dorderio.app.Dorderio
import com.dorderio.app.utilities.notificationsScreen
import com.dorderio.app.model.Cache
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.currentCompanyId
import com.dorderio.app.utilities.enterpriseUrl
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.app.utilities.notificationsEnabled
import com.dorderio.app.utilities.showMessage
import com.dorderio.app.utilities.switchCompany
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.buildAlert
import com.dorderio.core.util.showAlert
import com.dorderio.core.util.toast
import com.dorderio.menus.R

import com.dorderio.app.utilities.Analytics

import com.dorderio.core.base.formatString
import com.dorderio.core.base.runningActivityCount as openActivityCount
import com.dorderio.core.base.resString as string

import com.dorderio.core.util.Logger

import com.dorderio.core.util.openUrl

/**
 * An activity that manages company switch (if any) and any other actions that it must perform before
 * opening a specific screen because of a given App Reopen event.
 */
class AppReopenActivity : ToolbarActivity() {

    companion object {
        const val dummyArg = 0
    }

    override val layoutRes: Int
        get() = R.layout.activity_container_no_toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set the company
        val companyId = intent.getIntExtra("argCompanyId", 0)

        // A switch is tried only for a non-zero company id, a signed-in user and a company
        // differing from the current one; everything else reopens at once.
        if (companyId != 0 && isSignedIn() && currentCompanyId() != companyId) {
            val companies = Cache.companies

            // A null company cache counts as not being a member.
            if (companies?.any { it.id == companyId.toLong() } == true) {
                switchCompany(companyId) { switched ->
                    if (switched)
                        reopen()
                    else
                        showNotPartOfCompany(companyId)
                }
            } else {
                showNotPartOfCompany(companyId)
            }
        } else {
            reopen()
        }
    }

    fun reopen() {
        // Activities the caller says will close, plus this one; for an extra of 2, reopening with
        // 3 or fewer running activities leaves nothing else open.
        val activitiesAboutToClose = intent.getIntExtra("ACTIVITIES_ABOUT_TO_CLOSE", 0) + 1

        if (intent.getBooleanExtra("OPEN_NOTIFICATIONS_SCREEN", false) && notificationsEnabled()) {
            if (isSignedIn()) {
                startActivity(notificationsScreen(this).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } else {
                // When nothing would remain open the message goes through showMessage, otherwise a
                // short toast is enough.
                if (openActivityCount <= activitiesAboutToClose)
                    showMessage(R.string.you_will_be_taken_to_the_right_screen_after_you_sign_in)
                else
                    toast(R.string.you_will_be_taken_to_the_right_screen_after_you_sign_in)

                // Stores an action that opens the notifications screen from whichever activity
                // later runs it, so the target is kept across sign-in.
                Dorderio.pendingActivityAction = {
                    it.startActivity(notificationsScreen(it).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
        } else if (openActivityCount <= activitiesAboutToClose) {
            // With no notifications request and nothing left open, the default bottom tab is
            // opened so the app does not just close.
            RedirectTarget.TAB.open(this, BottomTab.defaultTab().name)
        }

        if (intent.getBooleanExtra("REDIRECT_TO_FREE_VERSION", false))
            Analytics.track("Opened free version offer")

        // Finishes in every case, once any redirect has been started.
        finish()
    }

    fun showNotPartOfCompany(companyId: Int) {
        // Removes the dynamic shortcut for that company; a failure is logged at level 5 and
        // otherwise ignored.
        runCatching {
            ShortcutManagerCompat.removeDynamicShortcuts(this, listOf("company_$companyId"))
        }.onFailure {
            Logger.log(5, it)
        }

        // If no alert is shown, reopen runs at once; otherwise it runs when the alert is
        // dismissed, whichever button was used.
        showAlert(buildAlert(this,
            formatString(R.string.please_ask_your_admin_to_make_you_a_member_or_visit_s_etc, string(R.string.dorderio_com_enterprise))
        ) {
            positiveButton(R.string.dorderio_com_enterprise) {
                Analytics.track("Contoso learn more")
                openUrl(this@AppReopenActivity, enterpriseUrl("app%20landing%20screen"))
            }
            negativeButton(android.R.string.cancel) {}
        })?.setOnDismissListener {
            reopen()
        } ?: reopen()
    }
}
