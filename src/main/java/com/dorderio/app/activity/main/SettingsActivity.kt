/*
 * Builds and drives the settings screen from a preference XML, with account, payment and app
 * sections. setupPreferences fills each section's summaries and click handlers from the user's
 * sign-in state, plan and environment, and removes entries that do not apply. Deactivation and
 * deletion both pass through hasActiveIabSubscription as a gate and then through executeDelete,
 * which issues two DELETE requests in sequence and ends in showDeleted or a log-out. Flags in
 * usagePrefs (cancelled, deleted, cancelled order ids) carry that flow's progress across retries
 * and launches. EventBus events posted elsewhere update summaries, apply a chosen language or
 * recreate the screen.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.activity.showDialogScreen
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.preference.ListPreference
import androidx.preference.PreferenceGroup

import config.ApiEndpoint

import com.dorderio.core.base.isFlagSet as bool
import com.dorderio.core.base.getDouble as decimal
import com.dorderio.core.base.prefs as defaultPrefs
import common.formatCredit
import com.dorderio.core.base.formatString as formatRes
import com.dorderio.core.util.gone
import com.dorderio.core.base.resString
import com.dorderio.core.base.set as storeBoolean
import com.dorderio.core.base.set as storeString
import com.dorderio.core.base.set as storeStringSet
import com.dorderio.core.base.getString as string
import com.dorderio.core.base.loadStringSet as stringSet

import com.dorderio.app.DialogScreen
import com.dorderio.app.activity.DowngradeActivity
import com.dorderio.app.activity.OpenSourceLicensesActivity
import com.dorderio.app.activity.WebContainerActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.Language
import com.dorderio.app.model.UnitFilter
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.LogOutFlow
import com.dorderio.app.utilities.MicroApp
import com.dorderio.app.utilities.appContext
import com.dorderio.app.utilities.applyLanguage
import com.dorderio.app.utilities.company
import com.dorderio.app.utilities.confirmLogOut
import com.dorderio.app.utilities.contactSupport
import com.dorderio.app.utilities.currentLicense
import com.dorderio.app.utilities.deviceLanguage
import com.dorderio.app.utilities.editEmailNotifications
import com.dorderio.app.utilities.fetchAccount
import com.dorderio.app.utilities.fetchLanguage
import com.dorderio.app.utilities.fetchSubscription
import com.dorderio.app.utilities.hasEditorSubscription
import com.dorderio.app.utilities.hasInAppSubscription
import com.dorderio.app.utilities.hasPdfEditorSubscription
import com.dorderio.app.utilities.hasThisAppSubscription
import com.dorderio.app.utilities.hasVideoEditorSubscription
import com.dorderio.app.utilities.inviters
import com.dorderio.app.utilities.isBusinessUser
import com.dorderio.app.utilities.isManagedAccount
import com.dorderio.app.utilities.isPreSignIn
import com.dorderio.app.utilities.isPremium
import com.dorderio.app.utilities.isPro
import com.dorderio.app.utilities.isProPlus
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.app.utilities.isTeamUser
import com.dorderio.app.utilities.isUnitFilterHidden
import com.dorderio.app.utilities.launchApp
import com.dorderio.app.utilities.launchAppPackage
import com.dorderio.app.utilities.logOut
import com.dorderio.app.utilities.microApps
import com.dorderio.app.utilities.offerSupport
import com.dorderio.app.utilities.openPlayStoreSubscriptions
import com.dorderio.app.utilities.openUpgrade
import com.dorderio.app.utilities.prepareCancellation
import com.dorderio.app.utilities.purchasedOrderIds
import com.dorderio.app.utilities.relaunch
import com.dorderio.app.utilities.shouldSkipSupportOffer
import com.dorderio.app.utilities.signIn
import com.dorderio.app.utilities.subscriptionExpiry
import com.dorderio.app.utilities.switchCompany
import com.dorderio.app.utilities.test.settings
import com.dorderio.app.utilities.unitFilter
import com.dorderio.app.utilities.updateUser
import com.dorderio.app.utilities.usagePrefs
import com.dorderio.app.utilities.usesCredits
import com.dorderio.app.utilities.userLanguageCode
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.activity.ToolbarPreferenceActivity
import com.dorderio.core.base.runDelayed
import com.dorderio.core.util.SelectableLinkMovementMethod
import com.dorderio.core.util.alertWithResources
import com.dorderio.core.util.alertWithText
import com.dorderio.core.util.customAlert
import com.dorderio.core.util.inflate
import com.dorderio.core.util.showWithKeys
import com.dorderio.core.util.toast
import com.dorderio.menus.R
import com.mikepenz.aboutlibraries.LibsBuilder

import de.greenrobot.event.EventBus

import com.dorderio.core.util.fromHtml
import com.dorderio.core.util.openUrl as openInBrowser

import com.dorderio.core.util.copyToClipboard
import com.dorderio.core.util.logError

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.json.JSONObject

import com.dorderio.app.utilities.Analytics
import config.AppStrings

/**
 * Settings activity whose preference tree comes from preferenceXml and is populated in
 * setupPreferences; the account deletion flow is also reachable from the launch intent.
 */
class SettingsActivity : Hilt_SettingsActivity() {
    /**
     * Preference resource that this activity supplies to its base class; every key looked up below
     * must exist in it, or the lookups return null and the null-safe calls skip that entry.
     */
    override val preferenceXml = R.xml.settings

    /**
     * Returns true when deletion must be blocked: at least one known order id exists and
     * getAvailableApps reports at least one app. In that case a dialog offers to keep the plan or
     * open DowngradeActivity. With order ids but no apps, it only shows a toast and opens the Play
     * Store subscription page, then returns false, so the caller goes ahead with executeDelete as
     * well.
     */
    fun hasActiveIabSubscription(): Boolean {
        val usage = usagePrefs
        // The ids come from four sources: purchased, previously cancelled, foreign, and
        // account-hold. Ids that executeDelete stored as cancelled still count here.
        val orderIds = purchasedOrderIds + usage.stringSet("prefsKeyCancelledOrderIds") +
            usage.stringSet("prefsKeyForeignOrderIds") + usage.stringSet("prefsKeyAccountHoldOrderIds")
        val active = orderIds.isNotEmpty() && getAvailableApps().second.isNotEmpty()

        if (active) {
            alertWithResources(
                R.string.downgrade_to_the_free_forever_plan_before_deactivating_or_deleting_your_account,
                R.string.you_have_an_active_subscription
            ) {
                positiveButton(android.R.string.cancel) {}
                negativeButton(R.string.cancel_subscription) {
                    // Request code 1123 is matched in onActivityResult, where RESULT_OK disables
                    // the cancel-subscription entry.
                    startActivityForResult<DowngradeActivity>(1123, "argFromInApp" to true)
                }
            }.showWithKeys(settings.button.keep.key, settings.button.downgrade.key)
        } else if (orderIds.isNotEmpty()) {
            toast(R.string.you_will_be_now_taken_to_the_play_store_where_you_can_cancel_your_subscription)
            openPlayStoreSubscriptions()
        }

        return active
    }

    /**
     * Runs deletion in two steps: first a DELETE on the payment profile, then, only if that step
     * reports no errors, a DELETE on the business user. The progress dialog cannot be dismissed,
     * and each exit path hides it. deactivateOnly picks the endpoint suffix, the support reason
     * text and the final action (log out, or mark deleted).
     */
    fun executeDelete(deactivateOnly: Boolean) {
        showProgress(R.string.loading)
        progressDialog?.setCanceledOnTouchOutside(false)
        progressDialog?.setCancelable(false)

        // The flag is set after a successful payment step, so prepareCancellation runs on each
        // attempt until one payment DELETE succeeds.
        if (!usagePrefs.bool("prefsKeyCancelledInApp"))
            prepareCancellation()

        FirestarterK<JSONObject>(
            this, "payment/profiles/me", env = ApiEndpoint.apiUrl(), method = MethodType.DELETE,
            success = { response ->
                val errors = response.result?.optJSONObject("errors")
                val iTunesErrors = LinkedHashSet<String>()
                val otherErrors = LinkedHashSet<String>()
                val numSuccesses = response.result?.optJSONArray("success")?.length() ?: 0
                val deletionConfirmedElsewhere = numSuccesses > 0
                var alreadyDeleted = response.status == 204 && response.result == null

                errors?.keys()?.forEach { key ->
                    val error = errors.optString(key)

                    // Sorts each error value: the exact text "Already cancelled" counts as done; a
                    // case-insensitive "iTunes" match goes to the first set; everything else goes
                    // to otherErrors. Example: errors {a:"Already cancelled", b:"timeout"} gives
                    // alreadyDeleted true, but "timeout" still blocks the second step.
                    when {
                        error == "Already cancelled" -> alreadyDeleted = true
                        error.contains("iTunes", ignoreCase = true) -> iTunesErrors += error
                        else -> otherErrors += error
                    }
                }

                val accountType = if (deactivateOnly) "deactivate_account" else "delete_account"
                val desc = if (deactivateOnly) R.string.could_not_deactivate_account else R.string.could_not_delete_account
                val deletion = deletionConfirmedElsewhere || alreadyDeleted

                if (!deletion || iTunesErrors.isNotEmpty() || otherErrors.isNotEmpty()) {
                    // The failure path splits three ways. If only the "iTunes" errors are present,
                    // their text is shown verbatim. If a body came back, support is offered with a
                    // follow-up contact. With no body, the outcome depends on
                    // shouldSkipSupportOffer and on whether the server was reached.
                    if (iTunesErrors.isNotEmpty() && otherErrors.isEmpty()) {
                        logError("payment/profiles/me returned ${response.status}: ${response.result}")

                        hideProgress()
                        val dialog = customAlert {
                            message = iTunesErrors.joinToString("\n")
                        }.showWithKeys()
                        (dialog?.findViewById<View>(android.R.id.message) as? TextView)?.movementMethod =
                            LinkMovementMethod.getInstance()
                    } else if (response.result != null) {
                        logError("payment/profiles/me returned ${response.status}: ${response.result}")

                        hideProgress()
                        offerSupport(message = resString(desc), then = {
                            contactSupport("cancel_all_subscriptions_${accountType}_${response.status}")
                        })
                    } else {
                        logError("payment/profiles/me returned ${response.status}: ${response.result}")

                        hideProgress()
                        if (!shouldSkipSupportOffer()) {
                            if (response.reachedServer)
                                // If the server answered but sent no usable body, support is
                                // contacted directly. A request that never reached the server
                                // instead goes through offerSupport, which lets the user decide.
                                contactSupport("cancel_all_subscriptions_${accountType}_${response.status}", resString(desc))
                            else
                                offerSupport(
                                    reason = "cancel_all_subscriptions_${accountType}_${response.status}",
                                    message = resString(desc)
                                )
                        }
                    }
                } else {
                    // Reached only when deletion was confirmed (at least one success entry, or a
                    // 204 with no body, or "Already cancelled") and both error sets are empty.
                    // Example: status 200 with {"success":[{}]} passes; status 204 with a null
                    // body passes too.
                    val usage = usagePrefs
                    usage.storeBoolean("prefsKeyCancelledInApp", true)
                    // Stores the cancelled ids, taken from purchased, foreign and account-hold, so
                    // that hasActiveIabSubscription still sees them on later calls.
                    usage.storeStringSet(
                        "prefsKeyCancelledOrderIds",
                        purchasedOrderIds + usage.stringSet("prefsKeyForeignOrderIds") +
                            usage.stringSet("prefsKeyAccountHoldOrderIds")
                    )

                    // Disables the cancel entry before the user DELETE, so the subscription cannot
                    // be cancelled again even if that request fails.
                    preference(R.string.key_cancel_subscription)?.isEnabled = false

                    // Deactivation calls the plain endpoint. Deletion appends ?hard=true.
                    FirestarterK<JSONObject>(
                        this, "business/users/me${if (deactivateOnly) "" else "?hard=true"}",
                        env = ApiEndpoint.apiUrl(), method = MethodType.DELETE,
                        success = { deleted ->
                            hideProgress()
                            if (deleted.result != null || deleted.status == 204) {
                                if (deactivateOnly)
                                    logOut(LogOutFlow.ACTIVE, true)
                                else {
                                    // Storing this flag makes deleteAccount go straight to
                                    // showDeleted on later calls, without a new confirmation or
                                    // request.
                                    usagePrefs.storeBoolean("prefsKeyDeletedInApp", true)
                                    showDeleted()
                                }
                            } else if (!shouldSkipSupportOffer())
                                offerSupport(reason = "${accountType}_${deleted.status}", message = resString(desc))
                        }
                    )
                }
            }
        )
    }

    /**
     * Returns the micro-app list together with the set of App entries the user holds plans for. A
     * Pro Plus user gets only App.THIS from the plan flags; other users get one entry per
     * subscription flag. Every micro app whose name equals an App constant is then added
     * regardless of plan. Example: micro apps named "PDF_EDITOR" and "foo" add PDF_EDITOR, and
     * "foo" is dropped.
     */
    fun getAvailableApps(): Pair<List<MicroApp>, Set<App>> {
        val apps = microApps
        val appsToCheck = mutableSetOf<App>()

        if (isProPlus)
            appsToCheck += App.THIS
        else {
            if (hasEditorSubscription)
                appsToCheck += App.DORDERIO
            if (hasPdfEditorSubscription)
                appsToCheck += App.PDF_EDITOR
            if (hasVideoEditorSubscription)
                appsToCheck += App.VIDEO_EDITOR
            if (hasThisAppSubscription)
                appsToCheck += App.THIS
        }

        appsToCheck += apps.mapNotNull {
            try {
                App.valueOf(it.name)
            } catch (t: Throwable) {
                null
            }
        }

        return apps to appsToCheck
    }

    /**
     * Ends a completed deletion with a log-out. Business users first see a dialog with the support
     * email, and the log-out waits for that dialog to be dismissed. Other users get a toast and
     * are logged out at once.
     */
    fun showDeleted() {
        if (isBusinessUser) {
            val dialog = customAlert {
                val view = this@SettingsActivity.inflate(R.layout.dialog_text) as TextView
                view.text = formatRes(
                    R.string.thanks_for_confirming_as_your_profile_is_linked_to_a_business_account_etc_s,
                    AppStrings.supportEmail
                ).fromHtml()
                // Link taps in the HTML text open in the browser, while the text itself stays
                // selectable.
                SelectableLinkMovementMethod.attach(view, false) { url: String ->
                    view.context.openInBrowser(url)
                }
                customView = view
                positiveButton(android.R.string.ok) {}
            }.showWithKeys()

            // If showWithKeys produced no dialog, the log-out runs immediately so the flow still
            // ends signed out.
            if (dialog != null)
                dialog.setOnDismissListener {
                    logOut(LogOutFlow.ACTIVE, true)
                }
            else
                logOut(LogOutFlow.ACTIVE, true)
        } else {
            toast(R.string.thanks_for_confirming_your_account_will_be_fully_deleted_within_72_hours)
            logOut(LogOutFlow.ACTIVE, true)
        }
    }

    /**
     * Request 1123 disables the cancel entry only on RESULT_OK. Request 7002 reloads the account
     * and relaunches the app, whatever the result code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 1123 && resultCode == RESULT_OK)
            preference(R.string.key_cancel_subscription)?.isEnabled = false
        else if (requestCode == 7002)
            fetchAccount(callback = { _ ->
                relaunch()
            })
    }

    /**
     * Closes at once when the user is neither signed in nor in pre-sign-in. A deep link ending in
     * "profile" opens the profile editor on top and stops here. The DELETE_ACCOUNT extra starts
     * the delete confirmation as soon as the screen is created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(R.string.settings)

        // The app bar stays visible only on a tablet that is not full screen. setupPreferences
        // keeps the spacing entry under the opposite condition.
        if (!isTablet() || isFullScreen)
            appBar?.gone()

        if (!isSignedIn && !isPreSignIn)
            finish()
        else {
            if (intent.data != null && intent.dataString!!.endsWith("profile")) {
                startActivity<EditProfileActivity>()
                return
            }

            if (intent.getBooleanExtra("DELETE_ACCOUNT", false))
                deleteAccount()
        }
    }

    /**
     * Handles EventBus events delivered on the main thread. Each command either applies a setting
     * or refreshes the matching preference summary.
     */
    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdLanguageSelected" -> {
                val language = event.obj as Language

                // Picking the current language does nothing. Otherwise the code is stored locally
                // for pre-sign-in users. For new, non-team, non-managed, non-Pro users with no
                // pending server update, it is stored as pending and applied locally. All other
                // users go through a server update behind a progress dialog.
                if (language.code != userLanguageCode) {
                    if (isPreSignIn) {
                        defaultPrefs().storeString("prefsKeyPreSignInLanguageCode", language.code)
                        applyLanguage(language.code, appContext)
                    } else if (!isTeamUser && !isManagedAccount && !isPro &&
                        Cache.pendingUserUpdates?.get("language_code").isNullOrEmpty() &&
                        usagePrefs.bool("prefsKeyNew")
                    ) {
                        usagePrefs.storeString("prefsKeyPendingLanguageCode", language.code)
                        applyLanguage(language.code, appContext)
                    } else {
                        showProgress(R.string.processing)

                        EventBus.getDefault().post(ToolbarActivity.ProcessingEvent())

                        updateUser("language_code" to language.code, callback = { _ ->
                            hideProgress()
                        })
                    }
                }
            }
            "cmdNotifyCreditChanged" -> {
                // Re-reads the stored credit value so the summary shows the same number that
                // setupPreferences formats.
                preference(R.string.key_credits)?.summary = formatCredit(defaultPrefs().decimal("prefsKeyCredit"))
            }
            "cmdNotifyProfileChanged" -> {
                val languageCode = userLanguageCode
                if (languageCode != null) {
                    // The language summary is filled in once fetchLanguage resolves the code to a
                    // display name. The title is set again because it depends on the pre-sign-in
                    // state.
                    fetchLanguage(languageCode) {
                        preferenceWithTitle(
                            R.string.key_change_language,
                            if (isPreSignIn) R.string.language else R.string.change_language_account_wide
                        )?.summary = it.displayName
                    }
                }

                preference(R.string.key_email_notifications)?.summary = defaultPrefs().string("user_email")
            }
            "cmdNotifyProUnlocked" -> {
                // Recreating rebuilds the whole preference tree, so the plan-dependent entries are
                // worked out again. The destroyed check avoids recreating an activity that has
                // already finished.
                if (!isDestroyed)
                    ActivityCompat.recreate(this)
            }
            "cmdUnitFilterSelected" -> {
                preference(R.string.key_paper_measurement_unit)?.summary = (event.obj as UnitFilter).title
            }
        }
    }

    /**
     * Fills the three sections in order: account, payment, app. Entries that do not apply are
     * removed from their category instead of being hidden, and the pre-sign-in state moves some
     * entries and removes whole categories at the end.
     */
    override fun setupPreferences() {
        val preSignIn = isPreSignIn

        // ACCOUNT

        val categoryAccount = preferenceWithTitle(R.string.key_account, R.string.account) as PreferenceGroup?
        val companyInfoPref = preferenceWithTitle(R.string.key_company, R.string.log_in_as_user_of)

        // The company entry exists only for business users; tapping it switches company. Everyone
        // else has it removed.
        if (isBusinessUser) {
            companyInfoPref?.summary = company?.title
            onClick(companyInfoPref) { switchCompany() }
        } else if (companyInfoPref != null)
            categoryAccount?.removePreference(companyInfoPref)

        onClick(preferenceWithTitle(R.string.key_edit_profile, R.string.edit_profile)) {
            startActivity<EditProfileActivity>()
        }

        val changeLanguagePref = preferenceWithTitle(
            R.string.key_change_language,
            if (preSignIn) R.string.language else R.string.change_language_account_wide
        )
        changeLanguagePref?.setSummary(R.string.loading)
        // Blocks the language picker until a summary has been resolved. The fetch callbacks below
        // clear this flag whether or not a language code was found.
        var changeLanguageLoading = true

        if (preSignIn)
            // Before sign-in, the stored code is used, falling back to the first element of
            // deviceLanguage().
            fetchLanguage(userLanguageCode ?: deviceLanguage().first) {
                changeLanguagePref?.summary = it.displayName
                changeLanguageLoading = false
            }
        else {
            // Signed-in users reload the account first, so userLanguageCode reflects the server.
            // With no code, the summary is cleared instead of showing a name.
            fetchAccount(callbackWithHeaders = { _, _ ->
                val languageCode = userLanguageCode
                if (languageCode != null)
                    fetchLanguage(languageCode) {
                        changeLanguagePref?.summary = it.displayName
                        changeLanguageLoading = false
                    }
                else {
                    changeLanguagePref?.summary = null
                    changeLanguageLoading = false
                }
            })
        }

        onClick(changeLanguagePref) {
            if (!changeLanguageLoading) {
                showDialogScreen(DialogScreen.LANGUAGE_PICKER)
            }
        }

        val emailNotificationsPref = preferenceWithTitle(R.string.key_email_notifications, R.string.email_notifications)
        emailNotificationsPref?.summary = defaultPrefs().string("user_email")

        onClick(emailNotificationsPref) {
            editEmailNotifications {
                hideProgress()
            }
        }

        onClick(preferenceWithTitle(R.string.key_deactivate_profile, R.string.deactivate_profile)) {
            alertWithText(
                formatRes(R.string.deactivate_s_account_are_you_sure_q, AppStrings.accountBrand),
                resString(R.string.deactivate_account_q)
            ) {
                positiveButton(R.string.deactivate_profile) {
                    // hasActiveIabSubscription shows its own dialog when it blocks, so this only
                    // continues to executeDelete when it returns false.
                    if (!hasActiveIabSubscription())
                        executeDelete(true)
                }
                negativeButton(android.R.string.cancel) {}
            }.showWithKeys(settings.button.deactivate.key)
        }

        onClick(preferenceWithTitle(R.string.key_delete_account, R.string.delete_account)) {
            deleteAccount()
        }

        // PAYMENT

        val trophy = currentLicense?.planName
        // The second element is the set of App entries; the branches below check it in this order:
        // DORDERIO, then PDF_EDITOR, then VIDEO_EDITOR.
        val supportedApps = getAvailableApps().second
        val categoryPayment = preferenceWithTitle(R.string.key_payment, R.string.payment) as PreferenceGroup?
        val planPref = preferenceWithTitle(R.string.key_plan, R.string.plan)
        val creditsPref = preferenceWithTitle(R.string.key_credits, R.string.credits)
        val upgradePref = preferenceWithTitle(R.string.key_upgrade, R.string.upgrade)
        val cancelSubscriptionPref = preferenceWithTitle(R.string.key_cancel_subscription, R.string.cancel_subscription)

        // A Play Store purchase opens the store's subscription page. An in-app subscription
        // without purchase ids opens the web management page. Otherwise the tap does nothing.
        onClick(planPref) {
            if (purchasedOrderIds.isNotEmpty())
                openPlayStoreSubscriptions()
            else if (hasInAppSubscription)
                startActivity<WebContainerActivity>("text" to AppStrings.manageSubscriptionPage)
        }

        creditsPref?.summary = formatCredit(defaultPrefs().decimal("prefsKeyCredit"))

        // Personal plans (no license plan name, not a business user) go through this tree. License
        // or business plans take the else branch, which takes its summary from the plan name or
        // roles and never offers an upgrade.
        if (trophy == null && !isBusinessUser) {
            if (hasInAppSubscription) {
                onClick(cancelSubscriptionPref) {
                    startActivityForResult<DowngradeActivity>(1123, "argFromInApp" to true)
                }

                if (planPref != null) {
                    val expiry = subscriptionExpiry
                    // The summary reads "invited, Pro Plus" only when the expiry is exactly 0 and
                    // there are inviters; in that case the cancel entry is removed. Example:
                    // expiry 0 with one inviter shows the invited text; an expiry of null or any
                    // non-zero value shows the plan name.
                    planPref.summary = if (expiry == null || expiry != 0L || inviters.isEmpty()) {
                        if (isProPlus) {
                            // When the expiry is not yet known, a forced fetch may later turn the
                            // summary into the invited text and remove the cancel entry. Until
                            // then, "Pro Plus" is shown.
                            if (subscriptionExpiry == null) {
                                fetchSubscription(force = true) {
                                    if (subscriptionExpiry == 0L && inviters.isNotEmpty()) {
                                        categoryPayment?.removePreference(cancelSubscriptionPref)
                                        planPref.summary = formatRes(
                                            R.string.s1_s2_in_brackets,
                                            resString(R.string.invited), resString(R.string.pro_plus)
                                        )
                                    }
                                }
                            }
                            resString(R.string.pro_plus)
                        } else
                            "${AppStrings.appName} ${
                                if (isPremium && !isPro) resString(R.string.premium) else resString(R.string.pro)
                            }"
                    } else {
                        categoryPayment?.removePreference(cancelSubscriptionPref)
                        formatRes(R.string.s1_s2_in_brackets, resString(R.string.invited), resString(R.string.pro_plus))
                    }
                }

                if (creditsPref != null && !usesCredits)
                    categoryPayment?.removePreference(creditsPref)

                // Pro Plus users have nothing to upgrade to, so the upgrade entry is removed.
                if (isProPlus)
                    categoryPayment?.removePreference(upgradePref)
                else
                    onClick(upgradePref) { openUpgrade("Settings", manageExisting = true) }
            } else if (App.DORDERIO in supportedApps) {
                planPref?.summary = "Sketchworks ${
                    if (isProPlus) resString(R.string.pro_plus) else resString(R.string.premium)
                }"
                if (creditsPref != null && !usesCredits)
                    categoryPayment?.removePreference(creditsPref)

                onClick(cancelSubscriptionPref) {
                    launchApp(App.DORDERIO, "downgrade")
                }
                onClick(upgradePref) { openUpgrade("Settings", manageExisting = true) }
            } else if (App.PDF_EDITOR in supportedApps) {
                planPref?.summary = "${resString(R.string.app_pdf_editor)} ${resString(R.string.pro)}"
                if (creditsPref != null && !usesCredits)
                    categoryPayment?.removePreference(creditsPref)

                onClick(cancelSubscriptionPref) {
                    // Tries installed targets in a fixed order: the PRO app, the standard app,
                    // then two package names. If none is found, it still calls launchApp on
                    // PDF_EDITOR.
                    if (App.PDF_EDITOR_PRO.isInstalled(this))
                        launchApp(App.PDF_EDITOR_PRO, "downgrade")
                    else if (App.PDF_EDITOR.isInstalled(this))
                        launchApp(App.PDF_EDITOR, "downgrade")
                    else if (App.isPackageInstalled("com.dorderio.pdfeditor", this))
                        launchAppPackage("com.dorderio.pdfeditor", App.PDF_EDITOR.storeLink, "downgrade", true)
                    else if (App.isPackageInstalled("com.dorderio.pdf", this))
                        launchAppPackage("com.dorderio.pdf", App.PDF_EDITOR.storeLink, "downgrade", true)
                    else
                        launchApp(App.PDF_EDITOR, "downgrade")
                }
                onClick(upgradePref) { openUpgrade("Settings", manageExisting = true) }
            } else if (App.VIDEO_EDITOR in supportedApps) {
                planPref?.summary = "${resString(R.string.app_video_editor)} ${resString(R.string.pro)}"
                if (creditsPref != null && !usesCredits)
                    categoryPayment?.removePreference(creditsPref)

                onClick(cancelSubscriptionPref) {
                    launchApp(App.VIDEO_EDITOR, "downgrade")
                }
                onClick(upgradePref) { openUpgrade("Settings", manageExisting = true) }
            } else {
                // With no plan found, the plan shows as free forever, the cancel entry is removed,
                // and the upgrade is opened without manageExisting.
                planPref?.setSummary(R.string.free_forever)
                categoryPayment?.removePreference(cancelSubscriptionPref)
                onClick(upgradePref) { openUpgrade("Settings") }
            }
        } else {
            if (planPref != null)
                // A license plan name wins. Otherwise the first matching role decides, in the
                // order Ultimate, Enterprise, Business. Example: roles {ROLE_BUSINESS,
                // ROLE_ENTERPRISE} give "Enterprise"; no matching role gives Pro Plus.
                planPref.summary = trophy ?: defaultPrefs().stringSet("prefsKeyRoles").let {
                    when {
                        "ROLE_ULTIMATE" in it -> "Ultimate"
                        "ROLE_ENTERPRISE" in it -> "Enterprise"
                        "ROLE_BUSINESS" in it -> "Business"
                        else -> resString(R.string.pro_plus)
                    }
                }

            // Credits are hidden whenever a license plan exists, even if the user has credits.
            if (creditsPref != null && (trophy != null || !usesCredits))
                categoryPayment?.removePreference(creditsPref)

            onClick(cancelSubscriptionPref) {
                startActivity<WebContainerActivity>("text" to AppStrings.manageSubscriptionPage)
            }
            categoryPayment?.removePreference(upgradePref)
        }

        // APP

        val categoryApp = preferenceWithTitle(R.string.key_app, R.string.app) as PreferenceGroup?
        val shortAppVersion = formatRes(R.string.app_version_s_v_s_d, AppStrings.appName, "4.6.1", 455)

        // The when checks are ordered: staging first, then an override (labelled by QA or not,
        // with the override value), then plain QA, then dev. Example: a QA build with an override
        // shows "QA team (value)", not the browser hint.
        val shortAppVersionFull = if (ApiEndpoint.isProduction) shortAppVersion else when {
            ApiEndpoint.isStaging -> "$shortAppVersion\nstaging"
            ApiEndpoint.hasOverride ->
                "$shortAppVersion\n${if (ApiEndpoint.isQa) "QA team" else "local dev"} (${
                    defaultPrefs().string("prefsKeyEnvironmentOverride")
                })"
            ApiEndpoint.isQa -> "$shortAppVersion\nQA (tap here to see environment setup in browser)"
            else -> "$shortAppVersion\ndev"
        }

        // Non-production titles end with a placeholder API line, which the status request replaces
        // once it returns.
        val versionCodePref = preferenceWithTitleText(
            R.string.key_version_code,
            "$shortAppVersionFull${if (ApiEndpoint.isProduction) "" else "\nAPI version: checking\u2026"}"
        )

        onClick(versionCodePref) {
            // Copies the full title, including the environment and API lines. On QA it also opens
            // the environment setup page.
            copyToClipboard(versionCodePref!!.title.toString(), R.string.text_copied_to_clipboard, R.string.error)

            if (ApiEndpoint.isQa)
                openInBrowser(ApiEndpoint.setupInfoUrl())
        }

        if (!ApiEndpoint.isProduction)
            // Runs only outside production. On failure the placeholder line stays.
            FirestarterK<JSONObject>(
                this, "status", env = ApiEndpoint.apiUrl(), addRedirectionHeader = !isSignedIn,
                success = {
                    versionCodePref?.title = "$shortAppVersionFull\nAPI version: ${it.result}"
                }
            )

        val themePref = preferenceWithTitle(R.string.prefsKeyTheme, R.string.app_theme) as ListPreference?
        themePref?.entries = resources.getStringArray(R.array.app_themes_names)

        // The stored value is the night-mode integer as text, so it is parsed before being
        // applied. On SDK 21, or when following the system, the screen is recreated after 300 ms.
        val onThemeChange: (Any) -> Unit = {
            Analytics.track("App theme", mapOf("night_mode" to it.toString()))
            val choice = it.toString().toInt()
            AppCompatDelegate.setDefaultNightMode(choice)
            if (Build.VERSION.SDK_INT == 21 || choice == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                runDelayed(300L) {
                    recreate()
                }
        }
        // Returning true lets the ListPreference persist the new choice after the mode has been
        // applied.
        themePref?.setOnPreferenceChangeListener { _, newValue ->
            onThemeChange(newValue)
            true
        }

        preferenceWithTitleText(
            R.string.key_paper_measurement_unit,
            formatRes(R.string.s1_s2_in_brackets, resString(R.string.paper_size), resString(R.string.measurement_unit))
        )?.run {
            summary = unitFilter.title
            // If the unit filter is hidden, the entry is removed. Otherwise tapping it opens the
            // unit picker, whose result comes back as cmdUnitFilterSelected.
            when {
                isUnitFilterHidden ->
                    categoryApp?.removePreference(this)
                else ->
                    onClick(this) {
                        showDialogScreen(DialogScreen.UNIT_FILTER_PICKER)
                    }
            }
        }

        // Every change is accepted as is; nothing else reacts to it here.
        preferenceWithTitle(R.string.prefsKeyUploadInOriginal, R.string.upload_in_original_quality)
            ?.setOnPreferenceChangeListener { _, _ -> true }

        val prefResLicense = preferenceWithTitle(R.string.key_licenses, R.string.open_source_licenses)
        val pldLogOut = preferenceWithTitle(R.string.key_log_out, R.string.log_out)
        val pldLogIn = preferenceWithTitle(R.string.key_log_in, R.string.sign_in)

        // The builder is configured on each tap, so the string resource fields are read only when
        // the licenses entry is chosen.
        onClick(prefResLicense) {
            startActivity(LibsBuilder().apply {
                U(false)
                V(false)
                a0(true)
                X("appcompat_v7", "recyclerview_v7", "constraint_layout", "support_cardview", "Dagger2")
                Z("google_services", "play_publisher", "LeakCanary")
                W(resString(R.string.open_source_licenses))
                Y(R.string::class.java.fields)
            }.H(this@SettingsActivity, OpenSourceLicensesActivity::class.java))
        }

        // Before sign-in, the language, licenses and sign-in entries are removed and then
        // re-added, which places them at the end of the app category in that order. The log-out
        // entry is left out.
        if (preSignIn) {
            categoryAccount?.removePreference(changeLanguagePref)

            categoryApp?.removePreference(prefResLicense)
            categoryApp?.removePreference(pldLogOut)
            categoryApp?.removePreference(pldLogIn)

            categoryApp?.addPreference(changeLanguagePref)
            categoryApp?.addPreference(prefResLicense)
            categoryApp?.addPreference(pldLogIn)

            onClick(pldLogIn) {
                signIn(null)
            }
        } else {
            onClick(pldLogOut) {
                confirmLogOut(LogOutFlow.ACTIVE)
            }

            // Signed-in users keep log out and lose sign in.
            if (pldLogIn != null && categoryApp != null)
                categoryApp.removePreference(pldLogIn)
        }

        val categoryLayout = preferenceWithTitleText(R.string.key_preference_screen, null) as PreferenceGroup?

        if ((isTablet() && !isFullScreen || preSignIn) && categoryLayout != null) {
            categoryLayout.removePreference(preference(R.string.key_spacing))
        }

        // Before sign-in, the account and payment categories are removed entirely. Their entries
        // were still set up above, but they are never shown.
        if (preSignIn) {
            categoryLayout?.removePreference(categoryAccount)
            categoryLayout?.removePreference(categoryPayment)
        }
    }

    /**
     * After a completed deletion, any later request goes straight to showDeleted and logs out
     * again. Otherwise the user must confirm, and hasActiveIabSubscription may still block before
     * executeDelete(false) runs.
     */
    fun deleteAccount() {
        if (usagePrefs.bool("prefsKeyDeletedInApp"))
            showDeleted()
        else {
            alertWithText(
                "${resString(R.string.this_account_will_be_completely_deleted_from_dorderio_etc)}\n${
                    resString(R.string.all_your_projects_designs_imported_images_and_your_brand_kit_will_also_be_deleted_etc)
                }",
                resString(R.string.are_you_sure_you_want_to_delete_your_account_q)
            ) {
                positiveButton(R.string.delete_account) {
                    if (!hasActiveIabSubscription())
                        executeDelete(false)
                }
                negativeButton(android.R.string.cancel) {}
            }.showWithKeys(settings.button.deleteAccount.key)
        }
    }

    /**
     * Shows dialog screens posted over EventBus the same way as the pickers opened from preference
     * clicks.
     */
    fun onEventMainThread(dialog: DialogScreen) {
        showDialogScreen(dialog)
    }
}
