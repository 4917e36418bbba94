package com.dorderio.app.utilities

import android.app.Activity
import android.view.View
import androidx.fragment.app.Fragment
import com.dorderio.app.model.Project
import com.dorderio.app.model.Size
import com.dorderio.core.base.appContext
import com.dorderio.core.base.isFlagSet
import com.dorderio.core.util.fromJson
import com.dorderio.menus.BuildConfig
import com.dorderio.menus.R
import com.google.gson.reflect.TypeToken
import org.json.JSONObject
import com.dorderio.core.base.prefs as defaultPrefs

// Plan, variant and sizing helpers of the template pickers (Templates, GridTemplates, Create).

/** Builds of the app: the full app, the lite app (it hands designing to the full one), the Pro Plus app. */
fun isFullApp(): Boolean = isDorderioApp && !isLiteApp()
fun isLiteApp(): Boolean = BuildConfig.FLAVOR.contains("lite", true)
fun isProPlusApp(): Boolean = BuildConfig.FLAVOR.contains("proPlus", true)

/** A build for one company's restricted users, which views designs but opens no editor. */
fun isRestrictedApp(activity: Activity?): Boolean = BuildConfig.FLAVOR.contains("restricted", true)

/** The user works in a company account (business plan with a company): templates are the company's. */
fun isCompanyAccount(): Boolean = isBusinessAccount() && userCompanyId() != null

/** No ads: a plan, or the ad-free option the server reported. */
fun isAdFree(): Boolean = isSubscribed() || defaultPrefs().isFlagSet("prefsKeyAdFree")

/** A small screen (under 360dp wide) that uses the compact list layouts. */
fun isCompactLayout(): Boolean = (appContext?.resources?.configuration?.screenWidthDp ?: 360) < 360

/** The app was opened by a partner with its parameters (a story to design for). */
fun hasPartnerParams(): Boolean = userPrefs().getString("prefsKeyWattpadParams", null).isNullOrEmpty().not()

/** Whether the company's [restrictions] (a template's permissions for the user) allow [key]; all without restrictions. */
fun JSONObject?.isAllowed(key: String): Boolean = this?.optBoolean(key, false) ?: true

/** The project of a design the server returned. */
fun toProject(json: JSONObject): Project? = json.toString().fromJson(object : TypeToken<Project>() {})

/**
 * A cell of [size] (dp) in px, its height plus [extraHeight] px kept within the height of [list]
 * (less [heightOffset]) so that a whole cell fits on screen.
 */
fun Fragment.fitCellSize(size: Size, list: View, extraHeight: Int = 0, heightOffset: Int = 0): Size {
    val density = resources.displayMetrics.density
    val width = size.width * density
    var height = size.height * density + extraHeight
    val max = list.height - list.paddingTop - list.paddingBottom - heightOffset
    if (max > 0 && height > max) height = max.toFloat()
    return Size(width, height)
}

/**
 * Runs [onSubscribed] for a subscribed user. Anyone else gets the premium prompt: Upgrade opens
 * the plan offer; a user with credits may instead go on (Use credit), which runs [onSubscribed].
 */
fun requireSubscription(activity: Activity, onSubscribed: () -> Unit) {
    if (isSubscribed()) return onSubscribed()
    if (activity.isFinishing) return
    val builder = android.app.AlertDialog.Builder(activity)
        .setTitle(R.string.premium)
        .setMessage(activity.resources.getQuantityString(R.plurals.p_unlocking_this_template_forever_will_use_d_credits, 1, 1))
        .setPositiveButton(R.string.upgrade) { _, _ -> openUpgradeScreen(activity, "premium_template") }
        .setNegativeButton(android.R.string.cancel, null)
    if (credits() > 0) builder.setNeutralButton(R.string.use_credit) { _, _ -> onSubscribed() }
    builder.show()
}

/**
 * Runs [onCredits] when the user has the [required] credits; otherwise opens the credit screen (balance,
 * the cost of [template] (its JSON), buying credits), whose "Use credit" runs [onCredits].
 */
fun requireCredits(activity: Activity?, required: Int = 1, template: String? = null, onCredits: () -> Unit) {
    if (credits() >= maxOf(1, required)) return onCredits()
    val intent = android.content.Intent().setClassName(activity ?: return, "com.dorderio.app.activity.AvailableCreditActivity")
        .putExtra("argRequiredCredit", required).putExtra("argTemplate", template)
    pendingCreditAction = onCredits
    activity.startActivityForResult(intent, REQUEST_USE_CREDIT)
}

/** The credit screen's request code: its RESULT_OK ("Use credit") runs the action [requireCredits] keeps. */
const val REQUEST_USE_CREDIT = 9104
private var pendingCreditAction: (() -> Unit)? = null

fun onCreditScreenResult(resultCode: Int) {
    val action = pendingCreditAction.also { pendingCreditAction = null }
    if (resultCode == Activity.RESULT_OK) action?.invoke()
}

/** Tells [callback] whether the user has credits to spend, as the server last reported them. */
fun fetchCredits(activity: Activity, callback: (Boolean) -> Unit) = callback(credits() > 0)

/** Runs [action] on each object of this array (as [T]; other values are skipped). */
@Suppress("UNCHECKED_CAST")
fun <T, R> org.json.JSONArray.forEachObject(action: (T) -> R) {
    for (i in 0 until length()) (opt(i) as? JSONObject)?.let { action(it as T) }
}

/** The pseudo-category of the printable formats (key PRINTABLE_FORMATS), as the format picker lists it first. */
fun getPrintableFormats(): formats.Format = formats.Format().apply {
    key = "PRINTABLE_FORMATS"
    name = com.dorderio.core.base.resString(R.string.printables)
    printable = true
    children = com.dorderio.app.model.Cache.formats.filter { it.printable }
}

/** A restricted company member, who sees only the company's formats. */
val isLimited: Boolean get() = isRestrictedUser()

fun userToken(): String = userToken
fun userHash(): String = userHash

/** This build is one of the micro apps (single-purpose variants). */
fun isMicroApp(): Boolean = microApp != null

/** The micro app's type as the servers name it ("" outside a micro app). */
fun microAppType(): String = microApp?.name?.lowercase().orEmpty()

/** Signs the user in again silently (a request was refused); on a worker thread. True when it worked. */
fun refreshSession(context: android.content.Context): Boolean = com.dorderio.app.network.trySilentSignIn(context, "session")

/** The app was opened to make a post from a web page's address (its formats are not limited then). */
val isGeneratePostFromUrl: Boolean get() = !userPrefs.getString("prefsKeyGeneratePostUrl", null).isNullOrEmpty()
