package com.dorderio.app.utilities

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.core.base.getString
import com.dorderio.core.base.isFlagSet
import com.dorderio.core.util.createAlert
import com.dorderio.core.util.openUrl
import com.dorderio.menus.R
import config.AppStrings
import org.json.JSONArray
import com.dorderio.core.base.prefs as defaultPrefs

// What the main screen (MainActivity) asks of the user's state, and the account and help actions
// it starts. Plans and roles are only what the server reported (UserState.kt).

/** This build is the Dorderio app itself (not the PDF, brand kit or video app). */
fun isMainApp(): Boolean = isDorderioApp && !isVideoFlavor()

/** The workspace runs on its own (white-label) service: no Dorderio links or promotions. */
fun isWhiteLabel(): Boolean = usesCustomService()

/** The device has not finished its first start (the flag the sign-up sets until account setup). */
fun isNewInstall(): Boolean = usagePrefs.isFlagSet("prefsKeyNew")

/** The user went through the account setup. */
fun hasCompletedSetup(): Boolean = defaultPrefs().isFlagSet("prefsKeyAccountSetupFinished")

/** The user has designs in the lists loaded so far. */
fun hasDesignProjects(): Boolean = Cache.projects.values.any { it.isNotEmpty() }

/** The app shows the user's notifications (signed in, in a build that has them). */
fun hasNotifications(): Boolean = notificationsEnabled() && isSignedIn()

fun hasSchedulerAccess(): Boolean = isSchedulerUnlocked()
fun hasSchedulerSubscription(): Boolean = isSignedIn() && hasRole("scheduler")
fun isScheduleUnlocked(): Boolean = isSchedulerUnlocked()

/** Plans without credit counting, for all designs or for PDFs. */
fun isUnlimited(): Boolean = isSignedIn() && hasRole("unlimited")
fun isPdfUnlimited(): Boolean = isSignedIn() && (hasRole("pdf_unlimited") || hasRole("unlimited"))

/** A session the server can identify (token and hash); a guest's is never checked here. */
fun hasValidSession(): Boolean = isLoggedIn() && userHash.isNotEmpty()

/** The user works in a company workspace; an admin of it manages its team. */
fun isCompanyMember(): Boolean = currentCompany() != null
fun isCompanyAdmin(): Boolean = currentCompany()?.hasRole("admin") == true

/** The website's page about the app, tagged with where the user came from. */
fun learnMoreUrl(source: String): String = Constants.websiteUrl() + "?utm_source=android&utm_campaign=$source"

fun openFeatureRequests(activity: Activity) = activity.openUrl(Constants.websiteUrl() + "feature-requests")

fun openHelpCenter(activity: Activity) = activity.startActivity(android.content.Intent(activity, com.dorderio.app.activity.HelpCenterActivity::class.java))

/** Shows the company the user works in. */
fun showCompanyInfo(activity: Activity) {
    val company = currentCompany() ?: return
    createAlert(activity, company.industry.ifEmpty { null }, company.name) { okButton() }.show()
}

/** A plan feature the user lacks: says so and offers the upgrade ([reason] goes with it). */
fun Activity.showUnlockPrompt(reason: String) {
    createAlert(this, getString(R.string.upgrade_now_to_unlock_brand_kit).takeIf { "brand" in reason.lowercase() } ?: reason, getString(R.string.upgrade)) {
        positiveButton(R.string.upgrade) { openUpgrade(reason) }
        cancelButton()
    }.show()
}

/** Reloads the user's account and its formats; [done] runs after the answer (whatever it was). */
fun syncAccount(context: Context?, done: () -> Unit) {
    context.fetchUserDetails { success, user ->
        if (success && user != null) {
            storeUserState(user)
            Cache.importFormats(JSONArray().put(user))
            Event("cmdNotifyCreditChanged").post()
        }
        done()
    }
}

/** Loads the formats the user's account offers into the cache. */
fun Context.loadFormats() = syncAccount(this) {}

/** Applies the language chosen before signing in; [done] runs after. */
fun Activity.applyPendingLanguage(done: () -> Unit) {
    val code = usagePrefs.getString("prefsKeyPendingLanguageCode")
    usagePrefs.edit().remove("prefsKeyPendingLanguageCode").apply()
    if (code.isNotEmpty()) applyLanguage(code, this)
    done()
}

/** The reminder free users get about what the paid plans offer. */
object FreeVersionNotificationWorker {
    const val NOTIFICATION_ID = 7301

    /** Takes the reminder down (the user is back in the app). */
    @JvmStatic
    fun cancelNotification(context: Context) {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.cancel(NOTIFICATION_ID)
    }
}

/** The notifications screen (opened by name: shortcuts and notifications reach it too). */
fun notificationsScreen(context: Context): android.content.Intent =
    android.content.Intent().setClassName(context, "com.dorderio.app.activity.main.NotificationsActivity")

private fun featureFlag(name: String): Boolean =
    com.dorderio.app.Dorderio.config?.optJSONObject("features")?.optBoolean(name, true) ?: true

/** Whether the file conversion tools (convert, split, merge) are offered. */
fun showConvertTools(): Boolean = featureFlag("convert")

/** Whether this build is the PDF editor app. */
fun isPdfEditorApp(): Boolean = isZeroPdfApp

/** The PDF editor app picks a PDF straight away; the others first offer the import options. */
fun importPdfDirectly(): Boolean = isPdfEditorApp()

/** Opens [app] when it is installed, else its store page; [via] says where the user came from. */
fun Activity.openOrInstallApp(app: App, via: String) {
    Analytics.track("Open app", "app" to app.name, "via" to via)
    launchAppPackage(app.packageName, app.storeLink, via, false)
}

/** The editor's intent for a project (its id and other [extras]); none without a context. */
fun androidx.fragment.app.Fragment.projectIntent(vararg extras: Pair<String, Any?>): android.content.Intent? =
    context?.let { com.dorderio.core.util.createIntent(it, com.dorderio.app.activity.main.DesignEditorActivity::class.java, *extras) }


/** This build is the brand kit app (no watermarks on shared designs). */
fun isBrandKit(): Boolean = isBrandKitApp

/** No session at all (not even a guest's). */
fun isSignedOut(): Boolean = !isLoggedIn()

/** Offers what a paid plan removes or unlocks ([reason]: what the user tried). */
fun Activity.showUpsell(reason: String) = openUpgrade(reason)

/** Opens [project] in the editor ([source]: where from, [importIfNeeded]: a PDF is imported as a design first). */
fun openForEditing(activity: Activity, project: com.dorderio.app.model.Project, source: String, importIfNeeded: Boolean) {
    Analytics.track("Open for editing", "source" to source, "import" to (importIfNeeded && project.isPdf))
    activity.startActivity(com.dorderio.core.util.createIntent(activity, com.dorderio.app.activity.main.DesignEditorActivity::class.java,
        "argProjectId" to project.encodedId, "argProject" to project.toJsonString(), "argImportPdf" to (importIfNeeded && project.isPdf)))
}

/** What the activity does with an event its screens left: see [handleEvent]. */
fun com.dorderio.core.activity.ToolbarActivity.handleEvent(event: com.dorderio.app.model.Event): Boolean = handleEvent(this, event)
