package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.core.base.loadStringSet
import com.dorderio.core.util.optionsBuilder
import com.dorderio.menus.R
import de.greenrobot.event.EventBus
import com.dorderio.core.base.prefs as defaultPrefs

/*
 * The plan as the settings screen shows it. Everything here is what the server reported (roles,
 * licence, plan end, inviters: kept by storeUserState / fetchAccount) or what Play reported as
 * bought (order ids the purchase engine keeps); nothing here grants a plan.
 */

/** Play order ids of this app's subscriptions the purchase engine keeps. */
val purchasedOrderIds: Set<String> get() = orderIds

/** A subscription of this app (a plan the server reports) that is not a company's. */
val hasInAppSubscription: Boolean get() = isPro && !isBusinessAccount()

/** A Play subscription of this app was bought on this device. */
val hasThisAppSubscription: Boolean get() = purchasedOrderIds.isNotEmpty()

/** Subscriptions of the sibling apps, as roles of the account. */
val hasEditorSubscription: Boolean get() = hasRole("editor_pro")
val hasPdfEditorSubscription: Boolean get() = hasRole("pdf_editor_pro")
val hasVideoEditorSubscription: Boolean get() = hasRole("video_editor_pro")

/** The micro apps the account has a subscription of (a role each). */
val microApps: List<MicroApp> get() = MicroApp.values().filter { hasRole("microapp_" + it.name.lowercase()) }

val isBusinessUser: Boolean get() = isBusinessAccount()
val isTeamUser: Boolean get() = isBusinessAccount() || hasRole("team")
val isManagedAccount: Boolean get() = hasRole("managed")

/** A licence the server reported for the account (enterprise plans), by its plan name. */
class License(val planName: String)

val currentLicense: License?
    get() = defaultPrefs().getString("prefsKeyLicensePlanName", null)?.takeIf { isSignedIn() && it.isNotEmpty() }?.let(::License)

/** Those who invited the user to their plan. */
val inviters: Set<String> get() = if (isSignedIn()) defaultPrefs().loadStringSet("prefsKeyInviters") else emptySet()

/** The end of the paid period; null until the server reported the account. */
val subscriptionExpiry: Long?
    get() = if (userPrefs.contains("prefsKeySubscriptionExpiration")) subscriptionExpiry() else null

/** Fetches the account's plan (always, or only while it is unknown), then runs [then]. */
fun Context.fetchSubscription(force: Boolean = false, then: () -> Unit) {
    if (!force && subscriptionExpiry != null) then()
    else fetchAccount(callback = { then() })
}

/** Works in [companyId] from now on (when a member); without one, asks which company. */
fun Activity.switchCompany(companyId: Int? = null, then: ((Boolean) -> Unit)? = null) {
    val companies = Cache.companies.orEmpty()
    fun switchTo(id: Long): Boolean {
        val company = companies.firstOrNull { it.id == id } ?: return false
        Cache.companyId = id
        com.dorderio.app.Dorderio.company = company.json
        defaultPrefs().edit().putLong("prefsKeyCompanyId", id).apply()
        EventBus.getDefault().post(Event("cmdCompanySwitched"))
        return true
    }
    if (companyId != null) then?.invoke(switchTo(companyId.toLong()))
    else optionsBuilder(getString(R.string.log_in_as_user_of), companies.map { it.name }) { which ->
        val switched = switchTo(companies[which].id)
        then?.invoke(switched)
        if (switched) relaunch()
    }.show()
}

/** Before all payment profiles are cancelled: recorded, so support can follow a failed attempt. */
fun Activity.prepareCancellation() {
    Analytics.track("Cancel subscriptions", "order_ids" to purchasedOrderIds.size)
}

/** Play's page of the user's subscriptions of this app. */
fun Activity.openPlayStoreSubscriptions() {
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions?package=$packageName")))
}

/** Opens [app] at [action] when it is installed, else its store page. */
fun Activity.launchApp(app: App, action: String) = launchAppPackage(app.packageName, app.storeLink, action, true)

/** Opens the app [packageName] at [action] when it is installed, else [storeLink]. */
fun Activity.launchAppPackage(packageName: String, storeLink: String, action: String, newTask: Boolean) {
    val launch = packageManager.getLaunchIntentForPackage(packageName)?.putExtra("action", action)
        ?: Intent(Intent.ACTION_VIEW, Uri.parse(storeLink))
    if (newTask) launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(launch)
}

/** Opens the upgrade screen (plans sold through Play); [reason] is tracked with the purchase. */
fun Activity.openUpgrade(reason: String, manageExisting: Boolean = false) {
    Analytics.track("Open upgrade", "reason" to reason, "manage_existing" to manageExisting)
    startActivity(Intent().setClassName(this, "com.dorderio.app.activity.UpgradeBusinessActivity")
        .putExtra("reason", reason).putExtra("manageExisting", manageExisting))
}
