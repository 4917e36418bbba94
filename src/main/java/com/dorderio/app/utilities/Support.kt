/*
 * Collects device, account and push details into JSON, gates support flows behind a remote update
 * check, and sends user feedback as support tickets. A typical feedback path runs
 * showFeedbackFormAppendingData, which calls checkIfNeedsUpdate, then the Maoni form and its
 * handler's c, then submitFeedback, which creates a ticket, then submitNote, which adds a note.
 * When the ticket or note call fails, fallbackSubmit posts to the bug tracker and, failing that,
 * opens an email draft. Throttling and timeout state is shared through SharedPreferences
 * timestamps such as keyLastCheckedForUpdate and prefsKeyLast*Timeout. initHelpCenter must run
 * before the Zendesk help center is shown, which showHelpCenter does itself.
 */
package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.dorderio.core.util.activityOf
import com.dorderio.core.base.appPackageName as applicationId
import com.dorderio.core.base.isFlagSet as booleanValue
import com.dorderio.core.util.focus
import com.dorderio.core.util.focusView
import com.dorderio.core.base.resourceByName as getResIdentifier
import com.dorderio.core.base.formatString as getStringFormat
import com.dorderio.core.util.readObject as jsonValue
import com.dorderio.core.base.longValue
import com.dorderio.core.base.prefs
import com.dorderio.core.base.set as putBooleanValue
import com.dorderio.core.base.set as putLongValue
import com.dorderio.core.base.resString
import com.dorderio.core.base.loadStringSet as stringSet
import com.dorderio.core.base.getString as stringValue
import com.dorderio.app.DialogScreen
import com.dorderio.app.ForceUpdateActivity
import com.dorderio.app.model.Country
import com.dorderio.app.model.Event
import com.dorderio.app.model.VideoProject
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.test.TestKey
import com.dorderio.app.utilities.test.feedback
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.runDelayed
import com.dorderio.core.util.DateSerialization
import com.dorderio.core.util.afterTextChanged
import com.dorderio.core.util.alertBuilder
import com.dorderio.core.util.alertBuilderWithText
import com.dorderio.core.util.dialogTag
import com.dorderio.core.util.fromJson
import com.dorderio.core.util.getTextOrNull
import com.dorderio.core.util.lowercased
import com.dorderio.core.util.nullIfEmpty
import com.dorderio.core.util.onLayoutChanged
import com.dorderio.core.util.onTextChanged
import com.dorderio.core.util.optStringOrNull
import com.dorderio.core.util.optionsBuilder
import com.dorderio.core.util.runInBackground
import com.dorderio.core.util.showSafely
import com.dorderio.core.util.toLowerCaseName
import com.dorderio.core.util.toast
import com.dorderio.core.util.toastOn
import com.dorderio.core.util.toastText
import com.dorderio.core.util.toolbarActivity
import com.dorderio.menus.R
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.reflect.TypeToken
import config.ApiEndpoint
import com.dorderio.core.util.fromHtml
import com.dorderio.core.util.networkType
import com.dorderio.core.util.clearError
import logging.isOptedOut
import com.dorderio.core.util.log
import com.dorderio.core.util.logDebug
import com.dorderio.core.util.logError
import com.dorderio.core.util.logInfo
import com.dorderio.core.util.logVerbose
import com.dorderio.core.util.showError
import com.dorderio.core.util.showError as showErrorText
import com.dorderio.core.util.sendEmail as composeEmail
import okhttp3.FormBody
import org.jetbrains.anko.cancelButton
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.okButton
import org.json.JSONArray
import org.json.JSONObject
import org.rm3l.maoni.ui.MaoniActivity
import com.dorderio.app.utilities.Analytics
import config.AppStrings
import zendesk.core.AnonymousIdentity
import zendesk.core.Zendesk
import zendesk.support.Support as ZendeskSupport
import zendesk.support.guide.HelpCenterActivity
import zendesk.support.guide.ViewArticleActivity
import java.io.File
import java.lang.ref.WeakReference
import java.util.Date
import java.util.Locale

/**
 * Keys kept out of the plain-text email body that fallbackSubmit builds when the bug-tracker post
 * fails. The posted debug_log still carries them. Matching uses List.contains on exact strings, so
 * a key spelled "Token" would not be filtered.
 */
val feedbackExcludedKeys = listOf(
    "comment",
    "subscribed",
    "roles",
    "plans_expiration",
    "push",
    "editorLog",
    "rollingLogRecent",
    "rollingLogOlder",
    "token",
    "error",
    "http_result",
    "stripe_error",
    "data",
    "request_params",
    "response",
    "purchase_json",
    "roles_http_result"
)

/**
 * Shown after a feature request is recorded, both from the option list and after a FEATURE_REQUEST
 * form is submitted. The OK button only dismisses the dialog.
 */
fun Activity.showEmailNotificationsDialog(): AlertDialog? = alertBuilder(
    R.string.please_enable_email_notifications_to_be_notified_when_new_features_become_available,
    R.string.thank_you_for_giving_us_feedback
) {
    okButton { }
}.showSafely()

/**
 * Mutates the receiver in place and also returns it. It writes roles, plan expiry, Google order
 * ids with cancel times, held orders and push ids. Callers such as deviceDebugInfo and the form
 * handler rely on the mutation and ignore the return value.
 */
fun JSONObject.addAccountInfo(): JSONObject {
    // "roles" is always written; an empty role set yields an empty string rather than a missing
    // key.
    put("roles", prefs().stringSet("prefsKeyRoles").joinToString(" ; "))

    // nullIfEmpty turns a stored empty string into null, so no parse is attempted for a blank
    // preference.
    val plansExpirationJson = userPrefs.stringValue("prefsKeySubscriptionsExpirationJson").nullIfEmpty()
    val plansExpiration = if (plansExpirationJson != null) {
        // A malformed JSON value is logged and treated as absent, which drops through to the
        // single-timestamp fallback below.
        try {
            JSONObject(plansExpirationJson)
        } catch (e: Throwable) {
            logError(e)
            null
        }
    } else null

    if (plansExpiration != null) {
        put("plans_expiration", plansExpiration)
    } else {
        // Legacy single expiry in epoch milliseconds; 0 or less means none was stored, and
        // "plans_expiration" is then left out entirely.
        val expiration = userPrefs.longValue("prefsKeySubscriptionExpiration")
        if (expiration > 0L) {
            put("plans_expiration", DateSerialization.utcFormatter.format(Date(expiration)) + " UTC")
        }
    }

    val oneOffOrderIds = userPrefs.stringSet("prefsKeyOneOffOrderIds").toMutableList()
    if (oneOffOrderIds.isNotEmpty()) {
        put("one_off_google_orders", oneOffOrderIds.joinToString(" ; "))
    }

    // Copied into a new mutable list so the cancel-time annotations below change only the reported
    // strings, not the source collection.
    val googleOrders = orderIds.toMutableList()
    if (googleOrders.isNotEmpty()) {
        val preferences = prefs()
        // listIterator.set replaces the current element in place; for example, id "A1" with a
        // stored cancel time becomes "A1 (<formatted time> UTC)", while ids without the preference
        // stay bare.
        val iterator = googleOrders.listIterator()
        while (iterator.hasNext()) {
            val orderId = iterator.next()
            if (preferences.contains("prefsKeyOrderLastCancelledFor_$orderId")) {
                try {
                    iterator.set(
                        "$orderId (" + DateSerialization.utcFormatter.format(
                            Date(preferences.longValue("prefsKeyOrderLastCancelledFor_$orderId"))
                        ) + " UTC)"
                    )
                } catch (e: Throwable) {
                    // A failure to read or format the cancel time leaves that id unannotated
                    // rather than aborting the whole account dump.
                    log(6, e)
                }
            }
        }
        put("google_orders", googleOrders.joinToString(" ; "))
    }

    val ordersOnHold = userPrefs.stringSet("prefsKeyAccountHoldOrderIds")
    if (ordersOnHold.isNotEmpty()) {
        put("orders_on_hold", ordersOnHold.joinToString(" ; "))
    }

    // Both ids are read once into locals; the "push" object is added only when at least one is
    // non-null and holds just the ids present.
    val oneSignal = oneSignalId
    val firebase = firebaseToken
    if (oneSignal != null || firebase != null) {
        val joPush = JSONObject()
        if (oneSignal != null) joPush.put("onesignal", oneSignal)
        if (firebase != null) joPush.put("firebase", firebase)
        put("push", joPush)
    }

    return this
}

/**
 * Reads the remote update config and acts on it. With a null callback it may show throttled
 * recommend or inform dialogs; with a callback those dialogs are skipped and the callback receives
 * true when an update is recommended or offered, and false otherwise.
 */
fun Activity.checkIfNeedsUpdate(callback: ((Boolean) -> Unit)?) {
    val lastChecked = prefs().longValue("keyLastCheckedForUpdate")
    // Whole hours by integer division; a check made 59 minutes ago gives 0, 61 minutes gives 1.
    val hoursSinceLastCheck = (System.currentTimeMillis() - lastChecked) / 1000 / 60 / 60
    // Only calls without a callback are throttled to one per hour; a caller that needs an answer
    // always triggers a fresh request.
    if (callback == null && hoursSinceLastCheck < 1L) return

    // Stamped before the request is sent, so further callback-less calls within the hour return
    // early even while this one is in flight; the null-result branch restores the old value.
    prefs().putLongValue("keyLastCheckedForUpdate", System.currentTimeMillis())

    FirestarterK<JSONObject>(this, "config/updates_android.json", env = "https://static.example/assets/", callback = onResponse@{ response ->
        val result = response.result

        if (result == null) {
            // Allow checking again on the next attempt
            prefs().putLongValue("keyLastCheckedForUpdate", lastChecked)
            callback?.invoke(false)
            return@onResponse
        }

        // The global block is checked first; a missing "global" or "min_sdk" gives 0, which no
        // device is below.
        val minSdk = result.optJSONObject("global")?.optInt("min_sdk") ?: 0
        // The JSON array is re-serialised and parsed with Gson into a List<String> so it can be
        // matched with contains.
        val excludedDevices = result.optJSONObject("global")?.optJSONArray("excluded_devices")?.toString()
            ?.let { fromJson(it, object : TypeToken<List<String>>() {}) }
        // An invalid pattern raises a syntax exception from Regex; it is logged and the regex
        // check is skipped, not treated as a match.
        val excludedDeviceRegex = try {
            result.optJSONObject("global")?.optStringOrNull("excluded_device_regex")?.let { Regex(it) }
        } catch (e: Throwable) {
            logError(e)
            null
        }
        // The "dorderioMenu" entry takes precedence over flavorKey. With neither present, the app
        // counts as up to date once the global exclusions pass.
        val flavorConfig = result.optJSONObject("dorderioMenu") ?: result.optJSONObject(flavorKey)

        val sdk = Build.VERSION.SDK_INT
        // Each exclusion reports false, meaning no update is needed, and stops before any flavor
        // rule or forced update can apply.
        if (sdk < minSdk) {
            logInfo("App update check excluded global SDK version: $sdk < $minSdk")
            callback?.invoke(false)
            return@onResponse
        }

        // Exact, case-sensitive comparison of list entries with Build.DEVICE.
        if (excludedDevices != null && excludedDevices.contains(Build.DEVICE)) {
            logInfo("App update check excluded global specific device: ${Build.DEVICE}")
            callback?.invoke(false)
            return@onResponse
        }

        // Regex.matches requires the whole device name to match, so a pattern like "abc" does not
        // exclude a device named "abc2", whereas "abc.*" does.
        if (excludedDeviceRegex != null && excludedDeviceRegex.matches(Build.DEVICE)) {
            logInfo("App update check excluded global device range: ${Build.DEVICE} matching $excludedDeviceRegex")
            callback?.invoke(false)
            return@onResponse
        }

        if (flavorConfig == null) {
            logDebug("App is up to date")
            callback?.invoke(false)
            return@onResponse
        }

        // Flavor rules mirror the global ones but apply only after the global checks pass; a
        // missing flavor "min_sdk" reads as 0.
        val flavorMinSdk = flavorConfig.optInt("min_sdk")
        val flavorExcludedDevices = flavorConfig.optJSONArray("excluded_devices")?.toString()
            ?.let { fromJson(it, object : TypeToken<List<String>>() {}) }
        val flavorExcludedDeviceRegex = try {
            flavorConfig.optStringOrNull("excluded_device_regex")?.let { Regex(it) }
        } catch (e: Throwable) {
            logError(e)
            null
        }

        val flavorSdk = Build.VERSION.SDK_INT
        if (flavorSdk < flavorMinSdk) {
            logInfo("App update check excluded dorderioMenu SDK version: $flavorSdk < $flavorMinSdk")
            callback?.invoke(false)
            return@onResponse
        }

        if (flavorExcludedDevices != null && flavorExcludedDevices.contains(Build.DEVICE)) {
            logInfo("App update check excluded dorderioMenu specific device: ${Build.DEVICE}")
            callback?.invoke(false)
            return@onResponse
        }

        if (flavorExcludedDeviceRegex != null && flavorExcludedDeviceRegex.matches(Build.DEVICE)) {
            logInfo("App update check excluded dorderioMenu device range: ${Build.DEVICE} matching $flavorExcludedDeviceRegex")
            callback?.invoke(false)
            return@onResponse
        }

        // A flavor key equal to the current language code set to true forces an update; for
        // example, {"de": true} forces it on a German locale.
        if (flavorConfig.optBoolean(currentLocale().language)) {
            logInfo("App forced to update with language: " + currentLocale().language)
            val intent = intentFor<ForceUpdateActivity>()
            // CLEAR_TASK together with NEW_TASK replaces the whole task with ForceUpdateActivity,
            // so Back cannot return to the previous screens. This branch and the next never invoke
            // callback.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } else if (455 < flavorConfig.optInt("force_before") || flavorConfig.optString("4.6.1") == "force") {
            logInfo("App forced to update with version: 4.6.1 (455)")
            val intent = intentFor<ForceUpdateActivity>()
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } else if (455 < flavorConfig.optInt("recommend_before") || flavorConfig.optString("4.6.1") == "recommend") {
            logInfo("App recommended to update with version: 4.6.1 (455)")
            val lastAlertTime = prefs().longValue("keyLastRecommendedUpdateAlertTime")
            logVerbose("lastAlertTime: $lastAlertTime")
            // Whole days by integer division; 3 days and 23 hours gives 3, which does not pass the
            // > 3 test below.
            val daysSinceLastAlert = (System.currentTimeMillis() - lastAlertTime) / 1000 / 60 / 60 / 24
            logVerbose("diff in days since last recommended update notif: $daysSinceLastAlert")

            // With a callback present, no dialog is shown and true is reported so the caller can
            // block its own action instead.
            if (daysSinceLastAlert > 3 && callback == null) {
                if (alertBuilderWithText(
                        getStringFormat(R.string.we_have_made_a_lot_of_changes_to_s, AppStrings.appName()),
                        resString(R.string.update_recommended)
                    ) {
                        okButton { startActivity(intentFor<ForceUpdateActivity>()) }
                        cancelButton { }
                    }.showSafely() != null
                ) {
                    // The quiet period starts only when showSafely actually returned a dialog, so
                    // a failed show lets the next check try again.
                    prefs().putLongValue("keyLastRecommendedUpdateAlertTime", System.currentTimeMillis())
                }
            } else {
                callback?.invoke(true)
            }
        } else if (455 < flavorConfig.optInt("inform_before") || flavorConfig.optString("4.6.1") == "inform") {
            logInfo("App informed to update with version: 4.6.1 (455)")
            val lastAlertTime = prefs().longValue("keyLastAvailableUpdateAlertTime")
            logVerbose("lastAlertTime: $lastAlertTime")
            val daysSinceLastAlert = (System.currentTimeMillis() - lastAlertTime) / 1000 / 60 / 60 / 24
            logVerbose("diff in days since last available update alert: $daysSinceLastAlert")

            // As in the recommend branch, when callback is null and the quiet period has not
            // passed, the callback?.invoke below does nothing.
            if (daysSinceLastAlert > 7 && callback == null) {
                if (alertBuilderWithText(
                        resString(R.string.would_you_like_to_update_now_q),
                        getStringFormat(R.string.new_version_of_s_is_available, AppStrings.appName())
                    ) {
                        okButton { startActivity(intentFor<ForceUpdateActivity>()) }
                        cancelButton { }
                    }.showSafely() != null
                ) {
                    prefs().putLongValue("keyLastAvailableUpdateAlertTime", System.currentTimeMillis())
                }
            } else {
                callback?.invoke(true)
            }
        } else {
            logDebug("App is up to date")
            callback?.invoke(false)
        }
    })
}

/**
 * Last-resort delivery to newadmin/bugtracker as a form post. If that returns 300 or more and both
 * subject and comment are known, an email draft to support or premium is opened with the comment
 * and the non-excluded debug keys.
 */
fun Context.fallbackSubmit(
    joData: JSONObject, joParams: JSONObject,
    support: Support, subject: String?, comment: String?, sendFallbackToPremium: Boolean
) {
    // Round-tripping through a string yields an independent JSONObject, so the keys added here
    // never appear in the caller's joData.
    val newJoData = JSONObject(joData.toString())

    // Params only fill gaps; when both hold "email", the joData value is kept.
    joParams.keys().forEach { key ->
        if (!newJoData.has(key))
            newJoData.put(key, joParams[key])
    }

    // These four types get an extra marker entry in the debug log; other types are sent unchanged.
    when (support) {
        Support.CRASH, Support.UNHAPPY, Support.FEATURE_REQUEST, Support.LIVE_BUG ->
            newJoData.put("DO NOT REPLY", "PLEASE CLOSE TICKET")
        else -> {}
    }

    // The whole merged object travels as one debug_log field, alongside the new_flow flag and the
    // lower-cased type name.
    val requestBody = FormBody.Builder()
        .add("debug_log", newJoData.toString())
        .add("new_flow", "1")
        .add("type", support.toLowerCaseName())

    if (subject != null) {
        requestBody.add("subject", subject)
    }

    // Logged-out users send anonymously; the callback below acts only on HTTP codes of 300 or
    // more.
    FirestarterK<Any>(this, "newadmin/bugtracker", requestBody.build(), anonymous = !isLoggedIn(), callback = {
        logVerbose("newadmin/bugtracker: ${it.code}")

        if (it.code >= 300 && subject != null && comment != null) {
            // The email path is skipped when subject or comment is null, which is the case for
            // calls coming from sendPdf through submitNote's defaults.
            toastText(resString(R.string.failed_to_send_through_your_message) + "\n" +
                    resString(R.string.please_check_your_internet_connection_and_try_again))

            // Body layout: the comment, four newlines, then one "key: value" line per kept key,
            // such as "model: X"; a "token" key is dropped by the exclusion list.
            val text = StringBuilder(comment)
            text.append("\n\n\n\n")

            newJoData.keys().forEach { key ->
                if (!feedbackExcludedKeys.contains(key)) {
                    text.append("$key: ${newJoData[key]}")
                    text.append('\n')
                }
            }

            // Subscribers and PURCHASE tickets go to the premium address, others to the general
            // support address.
            val emailAddress = resString(
                if (sendFallbackToPremium) R.string.premium_at_app_com else R.string.support_at_app_com
            )

            composeEmail(emailAddress, subject, text.toString())
        }
    })
}

fun String.containsSupportedLogograms(): Boolean {
    // Regex.matches needs the whole string to match, and the lazy wildcards let any single
    // character from the kana, CJK ideograph, CJK compatibility, half-width katakana or Hangul
    // syllable ranges satisfy it. The form uses this to lower the minimum description length from
    // 50 to 20 characters.
    return Regex(".*?[\u3040-\u30ff\u3400-\u4dbf\u4e00-\u9fff\uf900-\ufaff\uff66-\uff9f\uac00-\ud7af].*?").matches(this)
}

/**
 * Returns the map from debugData as is, unless the app locale differs from the locale reported by
 * getLocaleSetting. In that case it returns a mutable copy with a "Device language" entry naming
 * both.
 */
fun getDeviceInfoMap(debugData: u7.a_2): Map<String, Any?> {
    val localeSetting = getLocaleSetting()
    return if (localeSetting != Locale.getDefault()) {
        debugData.a().toMutableMap().apply {
            put("Device language", "${localeSetting.displayName} -- App language: ${Locale.getDefault().displayName}")
        }
    } else {
        debugData.a()
    }
}

/**
 * Each access builds a new JSONObject, so callers can add keys freely. It uses the same 455 and
 * 4.6.1 literals as checkIfNeedsUpdate, then adds account info, network type and given name.
 */
val Activity.deviceDebugInfo: JSONObject
    get() {
        val joData = JSONObject(
            getDeviceInfoMap(
                u7.a_2(
                    System.currentTimeMillis().toString(),
                    this,
                    u7.a_2.a_3(javaClass.simpleName, false, applicationId, 455, "dorderioMenu", "release", "4.6.1"),
                    null, false, null, null, false, null, null, null
                )
            )
        )
        joData.addAccountInfo()
        return joData.put("network", networkType).put("name", givenName)
    }

/**
 * A ping URL stored in preferences wins; otherwise the API base URL with "status" appended is
 * used.
 */
val internalPingUrl: String
    get() = prefs().getString("prefsKeyInternalPingUrl", ApiEndpoint.baseUrl() + "status")!!

/**
 * Zendesk must be initialised and given an identity before ZendeskSupport.INSTANCE.init receives
 * it; the URL falls back to a fixed help address when AppStrings has none.
 */
fun Context.initHelpCenter(force: Boolean) {
    val zendesk = Zendesk.INSTANCE
    zendesk.init(
        this,
        AppStrings.zendeskUrl() ?: "https://android-help.example",
        getString(R.string.zendesk_app_id),
        getString(R.string.zendesk_oauth_client_id)
    )
    zendesk.setIdentity(AnonymousIdentity())
    ZendeskSupport.INSTANCE.init(zendesk)
}

/**
 * Non-blocking calls also fire the external and web-brand pings, whose results are ignored here. A
 * blocking call pings only the internal URL, and its result is the return value.
 */
fun Context.ping(blocking: Boolean): Boolean {
    if (!blocking) {
        pingExternal()
    }

    val internalReachable = pingInternal(blocking)

    if (usesWeBrand() && !blocking) {
        FirestarterK<Any>(this, ApiEndpoint.weBrandUrl(), env = "", anonymous = true, silent = true, callback = { })
    }

    return internalReachable
}

/**
 * @return whether the external ping URL was reachable, only known when [blocking].
 */
fun Context.pingExternal(blocking: Boolean = false, onResult: ((Boolean) -> Unit)? = null): Boolean {
    // The callback writes into this captured variable; the value returned below reflects the
    // response only if the request ran synchronously.
    var reachable = false

    // The preference overrides the built-in external ping target.
    val url = prefs().getString("prefsKeyExternalPingUrl", "https://www.google.com")!!

    // Only 2xx counts as reachable, so redirects and error codes both report false; the request is
    // silent and always anonymous.
    FirestarterK<Any>(this, url, env = "", anonymous = true, blocking = blocking, silent = true, callback = {
        reachable = it.code in 200..299
        logVerbose("$url: ${it.code}")
        onResult?.invoke(reachable)
    })

    return reachable
}

/**
 * @return whether the internal ping URL was reachable, only known when [blocking].
 */
fun Context.pingInternal(blocking: Boolean = false, onResult: ((Boolean) -> Unit)? = null): Boolean {
    // Same pattern as pingExternal, but the target comes from internalPingUrl, so a stored
    // override redirects both this and ping().
    var reachable = false

    val url = internalPingUrl

    FirestarterK<Any>(this, url, env = "", anonymous = true, blocking = blocking, silent = true, callback = {
        reachable = it.code in 200..299
        logVerbose("$url: ${it.code}")
        onResult?.invoke(reachable)
    })

    return reachable
}

/**
 * "%g" is a placeholder index; submitFeedback swaps it for "%d" and formats 0 and 1, giving
 * app0.html as the recent log and app1.html as the older one in filesDir.
 */
fun logFilePath(context: Context): String = context.filesDir.toString() + "/app%g.html"

/**
 * Reports a badly processed PDF straight to inkive/createticket without the form. If no ticket id
 * comes back, it falls back to the bug tracker. onSuccess runs only after a ticket is created or
 * the fallback returns below 300.
 */
fun ToolbarActivity.sendPdf(body: String, tags: Array<String>, onSuccess: () -> Unit) {
    // Returning before showProgress means an offline device never gets a spinner that nothing
    // would hide.
    if (checkOffline()) return

    showProgress(R.string.processing)

    // The fallback request below is sent with this application context rather than the activity.
    val context = applicationContext
    val type = Support.LIVE_BUG
    val app = if (isWeBrand()) weBrandKey else "dorderioMenu"
    val email = prefs().stringValue("user_email")
    val name = givenName
    val subject = resString(R.string.report_bad_processing_of_pdf)

    val joData = deviceDebugInfo
    // deviceDebugInfo already filled "name" from givenName; email is added so the later note and
    // fallback carry it.
    joData.put("name", name)
    joData.put("email", email)

    // Tags always start with "android" and the app key, followed by the caller's tags; the first
    // caller tag also becomes "reason", or null when tags is empty.
    val jaTags = JSONArray().put("android").put(app)
    for (tag in tags) {
        jaTags.put(tag)
    }

    val joParams = JSONObject()
        .put("comment", body)
        .put("email", email)
        .put("name", if (name.isNotEmpty()) name else email)
        .put("subject", subject)
        .put("tags", jaTags)
        .put("app", app)
        .put("reason", tags.firstOrNull())
        .put("subscribed", isSubscribed())
        .put("type", type.toLowerCaseName())

    Analytics.track("Send feedback", mapOf("app" to app, "type" to type.toLowerCaseName()))

    FirestarterK<JSONObject>(this, "inkive/createticket", joParams.toRequestBody(), callback = { response ->
        val ticketId = response.result?.getString("ticket_id")

        if (ticketId != null) {
            // Every debug key is written as a "key: value" line and sent as the ticket note.
            val dataString = StringBuilder()
            joData.keys().forEach { key ->
                dataString.append("$key: ${joData.get(key)}")
                dataString.append('\n')
            }

            // submitNote runs asynchronously; progress is hidden and success reported without
            // waiting for the note result, and a failed note goes through fallbackSubmit on its
            // own.
            submitNote(ticketId, joData, joParams, dataString.toString(), type)
            hideProgress()
            toast(R.string.finished)
            onSuccess()
        } else {
            logError(Exception("Failed to parse ticket data after sending ${tags.contentToString()}: ${response.code}, ${response.result}"))
            // Tags are copied into the debug object because the bug-tracker body carries only
            // debug_log and new_flow.
            joData.put("tags", jaTags)

            val fallbackBody = FormBody.Builder()
                .add("debug_log", joData.toString())
                .add("new_flow", "1")
                .build()

            FirestarterK<Any>(context, "newadmin/bugtracker", fallbackBody, callback = { fallbackResponse ->
                hideProgress()
                if (fallbackResponse.code < 300) {
                    toast(R.string.finished)
                    onSuccess()
                } else {
                    toast(R.string.failed_to_send_through_your_message)
                }
            })
        }
    })
}

/**
 * Records "now" as the cancel time for each order id that has none yet; existing times are never
 * overwritten, and addAccountInfo later reads them.
 */
fun initOrderCancellationTimes() {
    val preferences = prefs()
    for (orderId in orderIds) {
        if (!preferences.contains("prefsKeyOrderLastCancelledFor_$orderId")) {
            preferences.putLongValue("prefsKeyOrderLastCancelledFor_$orderId", System.currentTimeMillis())
        }
    }
}

/**
 * The default contact action opens the feedback form with the given reason and, when an error is
 * passed, its full stack trace under "error".
 */
fun Activity.showContactErrorDialog(
    reason: String = "android_error",
    error: Throwable? = null,
    @StringRes message: Int = R.string.something_went_wrong_please_contact_s,
    title: String? = null,
    onDismiss: (() -> Unit)? = null,
    onContactClick: () -> Unit = {
        showFeedbackFormAppendingData(append = { joData ->
            joData.put("reason", reason)
            if (error != null) joData.put("error", error.stackTraceToString())
        })
    }
) {
    val dialog = alertBuilderWithText(
        getStringFormat(message, resString(R.string.support_at_app_com)),
        title
    ) {
        okButton { onContactClick() }
        cancelButton { }
    }.showSafely(positiveButtonKey = feedback.button.contact.key)

    // If showSafely could not show the dialog, onDismiss runs immediately so the caller's
    // continuation is not lost.
    if (onDismiss != null) {
        if (dialog != null) {
            dialog.setOnDismissListener { onDismiss() }
        } else {
            onDismiss()
        }
    }
}

/**
 * Two-pass entry point. The first call, with fromUpdateCheck false, runs the update check and then
 * calls itself with fromUpdateCheck true. The second pass builds the Maoni form and launches
 * MaoniActivity.
 */
fun Activity.showFeedbackFormAppendingData(
    type: Support = Support.LIVE_BUG, screenshot: Boolean = false, log: File? = null,
    email: String? = null, firstName: String? = null,
    fromUpdateCheck: Boolean = false, append: ((JSONObject) -> Unit)? = null
) {
    if (!fromUpdateCheck) {
        toolbarActivity?.showProgress(R.string.loading)

        // Passing a callback bypasses the hourly throttle and the dialogs. On the force-update
        // paths no callback arrives, so neither branch below runs.
        checkIfNeedsUpdate { needsUpdate ->
            toolbarActivity?.hideProgress()

            if (needsUpdate)
                alertBuilder(
                    R.string.please_update_to_continue_with_this_action,
                    R.string.you_are_not_using_the_latest_version_of_the_app
                ) {
                    okButton { startActivity(intentFor<ForceUpdateActivity>()) }
                    cancelButton { }
                }.showSafely()
            else
                showFeedbackFormAppendingData(type, screenshot, log, email, firstName, true, append)
        }

        return
    }

    // Captured when the form opens, so c later records the network type from this moment rather
    // than from submit time.
    val networkType = networkType
    val extraData = JSONObject()
    // append runs here on a scratch object only to read reason and project keys; c calls it again
    // on the real payload.
    append?.invoke(extraData)

    // Normalised to lower case, with spaces turned to underscores and anything outside [_a-z0-9]
    // stripped; "Bad PDF!" becomes "bad_pdf".
    val reason = extraData.optStringOrNull("reason")
        ?.let { Regex("[^_a-z0-9]+").replace(it.lowercased().replace(' ', '_'), "") }

    if (reason != null) {
        extraData.put("reason", reason)
    }

    val messageRes: Int? = when {
        reason == "bad_pdf" -> R.string.report_bad_processing_of_pdf
        reason == "request_new_print_size" -> R.string.we_dont_support_printing_this_size_yet_etc
        // For UNHAPPY, the reason is looked up as a string resource name, so it can match
        // R.string.make_it_faster and similar branches below; a failing lookup is logged and
        // yields null.
        type == Support.UNHAPPY && reason != null -> {
            try {
                reason.getResIdentifier("string")
            } catch (e: Throwable) {
                logError(e)
                null
            }
        }
        else -> null
    }

    // Every reason except "saving_issue" triggers a non-blocking ping round.
    if (reason != "saving_issue") {
        ping(false)
    }

    // Resolved once here and captured by the handler object below.
    val emailHint = resString(R.string.e_mail)
    val i_authorize_you_to_check_my_project_to_investigate_this_further = resString(R.string.i_authorize_you_to_check_my_project_to_investigate_this_further)
    val notes_to_claim = resString(R.string.notes_to_claim)
    val country_claimed_issue = resString(R.string.country_claimed_issue)
    val type_of_issue = resString(R.string.type_of_issue)
    val i_am_claiming_copyright_infringement_as_owner_or_representative = resString(R.string.i_am_claiming_copyright_infringement_as_owner_or_representative)
    val infringementTypes = resources.getStringArray(R.array.infringement_types)
    val claimCountryWords = resources.getStringArray(R.array.claim_country_types)

    // Single object acting as the form's callback target and as the country spinner's selection
    // and touch listener; its fields stay null for views that the chosen layout lacks.
    val maoniHandler = object : t7.a_2, AdapterView.OnItemSelectedListener, View.OnTouchListener {
        // Held weakly so the handler, stored in a static-looking slot below, does not keep the
        // form's context alive.
        var contextRef: WeakReference<Context>? = null
        var etEmail: EditText? = null
        var cbProjectConsent: CheckBox? = null
        var etClaimNotes: EditText? = null
        var sClaimCountry: Spinner? = null
        var sInfringementType: Spinner? = null
        var cbValidClaim: CheckBox? = null
        // null means no choice yet, "GLOBAL" means the third spinner entry, and anything else is a
        // country code.
        var claimCountryCode: String? = null
        var sentInvalidClaim = false
        // Set by onTouch and cleared after each selection event, so only user-driven selections
        // are acted on.
        var spinnerTouched = false

        // Returns true only when the input passes. On failure it shows an error or toast and
        // returns false.
        override fun a(view: View): Boolean {
            val etContent = view.findViewById<View>(R.id.maoni_content) as? TextView
            // Example: a 30-character text containing Hangul needs 20 characters and passes, while
            // the same length in Latin script needs 50 and fails.
            val minChars = if (etContent?.getTextOrNull()?.containsSupportedLogograms() == true) 20 else 50

            val emailText = etEmail?.getTextOrNull()
            // An empty or absent email field passes; only text that is not a valid address is
            // rejected, and focus then moves to the content field.
            if (emailText != null && !emailText.isValidEmail) {
                etEmail!!.showError(R.string.please_enter_a_valid_email_address)
                etContent?.focus()
            } else {
                // The length rule is skipped for types whose allowsShortDescription is true and
                // for the print-size message, which needs no description.
                if (!type.allowsShortDescription && messageRes != R.string.we_dont_support_printing_this_size_yet_etc && etContent != null) {
                    val text = etContent.getTextOrNull()
                    if (text != null && text.length < minChars) {
                        etContent.showErrorText(
                            resString(R.string.please_be_as_specific_as_possible) + "\n" +
                                    getStringFormat(R.string.at_least_d_characters, minChars)
                        )
                        contextRef?.get()?.activityOf?.focusView(etContent)
                        etContent.clearFocus()
                        return false
                    }
                }

                if (type != Support.COPYRIGHT) return true

                if (claimCountryCode == null) {
                    sClaimCountry!!.toastOn(R.string.select_an_option)
                } else if (sInfringementType!!.selectedItemPosition == 0) {
                    sInfringementType!!.toastOn(R.string.select_an_option)
                } else {
                    if (cbValidClaim!!.isChecked) return true
                    // Remembered so c can flag that an unchecked claim was attempted, even if the
                    // box is ticked later.
                    sentInvalidClaim = true
                    toast(R.string.only_the_owner_or_representative_can_make_a_claim_for_infringement)
                }
            }

            return false
        }

        // Wires up the views. Its branches mirror the later if/else that picks the maoni_email,
        // maoni_copyright or maoni_project_consent layout, so each lookup targets views that
        // layout provides.
        override fun b(view: View, bundle: Bundle?) {
            contextRef = WeakReference(view.context)
            val etContent = view.findViewById<EditText>(R.id.maoni_content)

            if (!isLoggedIn()) {
                (view.findViewById<View>(R.id.tilEmail) as? TextInputLayout)?.hint = emailHint
                etEmail = view.findViewById<View>(R.id.etEmail) as? EditText
                if (email != null) {
                    etEmail?.setText(email)
                }

                // Any edit clears the invalid-email error shown by a.
                etEmail?.onTextChanged { _, _, _, _ ->
                    etEmail?.clearError()
                }
            } else if (type == Support.COPYRIGHT) {
                etContent.minLines = 0

                view.findViewById<TextInputLayout>(R.id.tilClaimNotes).hint = notes_to_claim
                view.findViewById<TextView>(R.id.tvCountry).text = country_claimed_issue
                view.findViewById<TextView>(R.id.tvType).text = type_of_issue
                etClaimNotes = view.findViewById(R.id.etClaimNotes)
                sClaimCountry = view.findViewById(R.id.sClaimCountry)
                sInfringementType = view.findViewById(R.id.sInfringementType)
                cbValidClaim = view.findViewById(R.id.cbValidClaim)
                cbValidClaim!!.text = i_am_claiming_copyright_infringement_as_owner_or_representative

                sInfringementType!!.adapter = ArrayAdapter(view.context, R.layout.item_spinner, infringementTypes).apply {
                    setDropDownViewResource(R.layout.item_spinner_dropdown)
                }

                // Registration lets onEventMainThread receive the country chosen in the picker.
                registerEventBus()

                // When a device country code is known, its name replaces entry 1 of the country
                // list once loadCountry answers; otherwise the list is shown as loaded from
                // resources.
                val countryCode = getCountryCode()
                if (countryCode != null) {
                    loadCountry(countryCode) { country ->
                        claimCountryWords[1] = country.name()
                        val spinner = sClaimCountry
                        val context = contextRef?.get()
                        if (spinner != null && context != null) {
                            spinner.adapter = ArrayAdapter(context, R.layout.item_spinner, claimCountryWords).apply {
                                setDropDownViewResource(R.layout.item_spinner_dropdown)
                            }
                        }
                    }
                } else {
                    sClaimCountry?.adapter = ArrayAdapter(view.context, R.layout.item_spinner, claimCountryWords).apply {
                        setDropDownViewResource(R.layout.item_spinner_dropdown)
                    }
                }

                sClaimCountry!!.setOnTouchListener(this)
                sClaimCountry!!.onItemSelectedListener = this
            } else {
                etContent.afterTextChanged { etContent.error = null }

                // Without a screenshot, the content field takes focus 100 ms after each layout
                // change.
                if (!screenshot) {
                    etContent.onLayoutChanged {
                        runDelayed(100L) {
                            etContent.requestFocus()
                        }
                    }
                }

                // The consent box exists only in the project-consent layout, so the safe cast
                // leaves it null otherwise; it starts checked unless the user opted out.
                cbProjectConsent = view.findViewById<View>(R.id.cbProjectConsent) as? CheckBox
                cbProjectConsent?.text = i_authorize_you_to_check_my_project_to_investigate_this_further
                cbProjectConsent?.isChecked = !isOptedOut()
            }

            feedback.button.submit.set(view.findViewById<View>(R.id.maoni_fab))
            feedback.button.screenshot.set(view.findViewById<View>(R.id.maoni_screenshot))
            feedback.checkBox.includeScreenshot.set(view.findViewById<View>(R.id.maoni_include_screenshot))
            feedback.textField.comment.set(etContent)
            feedback.textField.email.set(etEmail)
            feedback.checkBox.projectConsent.set(cbProjectConsent)
            // Copyright
            feedback.textField.claimNotes.set(etClaimNotes)
            feedback.checkBox.claimAsOwnerOrRepresentative.set(cbValidClaim)
            feedback.dropDown.countryClaimedIssue.set(sClaimCountry)
            feedback.dropDown.typeOfIssue.set(sInfringementType)
        }

        // Builds the final payload, sends it through submitFeedback, shows a thank-you message and
        // returns true.
        override fun c(debugData: u7.a_2): Boolean {
            val joData = JSONObject(getDeviceInfoMap(debugData))

            if (type == Support.COPYRIGHT) {
                joData.put("comment", StringBuilder().append(etClaimNotes!!.getTextOrNull()).append("\n\n").append(debugData.h).toString())
                joData.put("requested_action", debugData.h)
                joData.put("claim_notes", etClaimNotes!!.getTextOrNull())
                joData.put("claim_country", claimCountryCode)
                // Stored as position plus label, for example "2 (<label>)".
                joData.put("infringement_type", "${sInfringementType!!.selectedItemPosition} (${sInfringementType!!.selectedItem})")
                joData.put("valid_claim", cbValidClaim!!.isChecked.toString())
                if (sentInvalidClaim)
                    joData.put("attempted_invalid_claim", true.toString())
            } else {
                joData.put("comment", debugData.h)
            }

            // append runs last, so caller data such as "reason" overrides values set above.
            joData.addAccountInfo()
            joData.put("network", networkType)
            // The firstName argument wins over givenName.
            joData.put("name", firstName ?: givenName)
            append?.invoke(joData)

            // A missing consent box compares as not false, so the project is treated as allowed.
            val projConsentForbidden = cbProjectConsent?.isChecked == false

            // Example: with page_id present and the box unchecked, both id keys are removed and
            // project_consent is "forbidden". With no project keys at all, no consent field is
            // written.
            if (joData.has("project_id") || joData.has("page_id") || extraData.has("page_ids")) {
                if (projConsentForbidden) {
                    joData.remove("project_id")
                    joData.remove("page_id")
                    joData.remove("page_ids")
                }

                joData.put("project_consent", if (projConsentForbidden) "forbidden" else "allowed")
            }

            if (isEnterprise() && userPrefs.booleanValue("prefsKeyHasAllFuturePdfFontsRights")) {
                joData.put("confirmed_rights_to_all_used_and_future_pdf_fonts", true)
            }

            // The print-size message is never used as subject; then, and when messageRes is null,
            // the type's own messageRes is used.
            val subjectRes = messageRes.takeUnless { it == R.string.we_dont_support_printing_this_size_yet_etc }
            val subject = resString(subjectRes ?: type.messageRes)
            // The email field wins, then the email argument, then the stored user_email below.
            val emailText = etEmail?.getTextOrNull() ?: email

            // The screenshot file is passed only when debugData.d is true, and the log only when
            // project consent was not refused.
            submitFeedback(
                joData, type, subject,
                emailText ?: prefs().stringValue("user_email"),
                if (debugData.d) debugData.f else null,
                if (!projConsentForbidden) log else null
            )

            if (type == Support.FEATURE_REQUEST) {
                showEmailNotificationsDialog()
            } else if (messageRes != null) {
                toast(R.string.thank_you_for_giving_us_feedback)
            } else {
                toastText(resString(R.string.thank_you_for_giving_us_feedback) + "\n" + resString(R.string.our_team_will_be_in_touch_within_1_2_business_days))
            }

            // Feedback state is reset both after submit and on dismiss.
            contextRef?.get()?.resetFeedback()

            return true
        }

        fun openCountryPicker() {
            // Cleared before the picker opens, so closing the picker without a choice makes a ask
            // for a country again.
            claimCountryCode = null

            val context = contextRef?.get() ?: return
            val activity = context.activityOf as? FragmentActivity ?: return
            val screen = DialogScreen.COUNTRY_PICKER
            val fragment = screen.create()
            val tag = dialogTag(screen.key)

            // The tag check prevents stacking a second picker; show throws IllegalStateException
            // once the activity has saved its state, and that is logged.
            if (activity.supportFragmentManager.findFragmentByTag(tag) == null) {
                try {
                    fragment.show(activity.supportFragmentManager, tag)
                } catch (e: IllegalStateException) {
                    log(6, e)
                }
            }
        }

        override fun onDismiss() {
            contextRef?.get()?.resetFeedback()
        }

        // Rebuilds the spinner as [select, country, global] and selects entry 1. Because
        // spinnerTouched is false at that point, the resulting selection event is ignored.
        fun onEventMainThread(event: Event) {
            if (event.name == "cmdCountrySelected") {
                // The cast assumes the event carries a Country payload.
                val country = event.data as Country
                claimCountryCode = country.code()
                val context = contextRef?.get()
                if (context != null) {
                    sClaimCountry!!.adapter = ArrayAdapter(context, R.layout.item_spinner, arrayOf(resString(R.string.select_an_option), country.name(), resString(R.string.global))).apply {
                        setDropDownViewResource(R.layout.item_spinner_dropdown)
                    }
                    sClaimCountry!!.setSelection(1)
                }
            }
        }

        // Entry 0 opens the picker, entry 2 means global, and entry 1 keeps or reloads the
        // country.
        override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
            if (spinnerTouched) {
                when (position) {
                    0 -> openCountryPicker()
                    1 -> {
                        // Choosing entry 1 after "GLOBAL", or with no code, reloads the device
                        // country; if none is known, the picker opens instead.
                        if (claimCountryCode == null || claimCountryCode == "GLOBAL") {
                            val code = getCountryCode()
                            if (code != null) {
                                claimCountryCode = code
                                val context = contextRef?.get()
                                if (context != null) {
                                    context.loadCountry(code) { country ->
                                        sClaimCountry!!.adapter = ArrayAdapter(parent.context, R.layout.item_spinner, arrayOf(resString(R.string.select_an_option), country.name(), resString(R.string.global))).apply {
                                            setDropDownViewResource(R.layout.item_spinner_dropdown)
                                        }
                                        sClaimCountry!!.setSelection(1)
                                    }
                                }
                            } else {
                                openCountryPicker()
                            }
                        }
                    }
                    2 -> claimCountryCode = "GLOBAL"
                }
            }

            spinnerTouched = false
        }

        // Returning false leaves normal spinner handling in place; the flag only marks the next
        // selection as user-made.
        override fun onTouch(view: View?, event: MotionEvent?): Boolean {
            spinnerTouched = true
            view?.performClick()
            return false
        }

        override fun onNothingSelected(parent: AdapterView<*>) {}
    }

    val builder = s7.a_2.b_2("com.dorderio.menus.fileprovider")

    builder.c = resString(
        when {
            type == Support.CRASH -> R.string.report_a_crash
            type == Support.COPYRIGHT || messageRes == R.string.report_bad_processing_of_pdf ->
                R.string.report_pdf
            type == Support.FEATURE_REQUEST || messageRes != null ->
                if (messageRes == R.string.we_dont_support_printing_this_size_yet_etc)
                    R.string.sorry
                else
                    R.string.send_feedback
            else -> R.string.report_an_issue
        }
    )

    // Guidance text per type. For UNHAPPY, a resolved reason selects a specific line; otherwise
    // three prompts are joined with newlines.
    builder.d = when (type) {
        Support.CRASH -> resString(R.string.let_us_know_about_the_last_thing_you_did_before_the_app_crashed_etc)
        Support.UNHAPPY ->
            when (messageRes) {
                R.string.make_it_easier_to_use -> resString(R.string.we_are_working_around_the_clock_to_make_this_app_fun_and_simple_to_use)
                R.string.make_it_faster -> getStringFormat(R.string.s_depends_on_your_internet_connection_and_device_speed_etc, AppStrings.appName())
                R.string.add_more_content -> resString(R.string.we_are_working_around_the_clock_to_offer_you_more_content)
                R.string.report_bad_processing_of_pdf -> resString(R.string.please_explain_what_we_can_do_to_improve_your_experience)
                else ->
                    resString(R.string.we_are_working_around_the_clock_to_make_this_app_fun_and_simple_to_use) +
                            "\n" + resString(R.string.what_problems_did_you_experience_q) +
                            "\n" + resString(R.string.if_known_please_tell_us_the_steps_we_can_take_to_reproduce_the_issue)
            }
        // messageRes!! is reached only after the equality check above, so it is non-null there.
        Support.FEATURE_REQUEST -> resString(if (messageRes == R.string.we_dont_support_printing_this_size_yet_etc) messageRes!! else R.string.request_a_feature)
        Support.COPYRIGHT -> fromHtml(resString(R.string.you_can_report_a_pdf_for_any_reason_etc))
        else -> if (messageRes == R.string.we_dont_support_printing_this_size_yet_etc) resString(messageRes!!) else {
            resString(R.string.what_problems_did_you_experience_q) +
                    "\n" + resString(R.string.if_known_please_tell_us_the_steps_we_can_take_to_reproduce_the_issue)
        }
    }

    // The same handler object is stored in three slots of s7.a_2.c_2.a(null).
    s7.a_2.c_2.a(null).b = maoniHandler
    s7.a_2.c_2.a(null).a = maoniHandler
    s7.a_2.c_2.a(null).c = maoniHandler

    builder.f = when (type) {
        Support.COPYRIGHT -> resString(R.string.requested_action)
        Support.UNHAPPY ->
            when (messageRes) {
                R.string.make_it_easier_to_use -> resString(R.string.it_will_help_if_you_can_tell_us_what_you_found_difficult)
                R.string.add_more_content -> resString(R.string.please_tell_us_what_you_wanted_to_design)
                else -> resString(R.string.please_be_as_specific_as_possible)
            }
        else -> resString(R.string.please_be_as_specific_as_possible)
    }

    builder.e = resString(
        if (type == Support.COPYRIGHT) R.string.must_not_be_empty else R.string.enter_your_text_here
    )

    builder.k = true
    builder.m = false
    builder.b = R.style.MaoniAppTheme

    if (!isLoggedIn()) {
        builder.j = R.layout.maoni_email
    } else if (type == Support.COPYRIGHT) {
        builder.j = R.layout.maoni_copyright
    } else if (extraData.has("project_id") || extraData.has("page_id") || extraData.has("page_ids")) {
        builder.j = R.layout.maoni_project_consent
    }

    // With a screenshot, three screenshot strings are set; otherwise the screenshot flag is turned
    // off.
    if (screenshot) {
        builder.g = resString(R.string.the_screenshot_can_help_us_see_your_problem_in_context_ctd)
        builder.h = resString(R.string.include_screenshot)
        builder.i = resString(R.string.tap_to_edit)
    } else {
        builder.l = false
    }

    // Build the feedback form and launch its activity
    val maoni = s7.a_2(builder, null)
    // A second launch from the same built instance clears the three handler slots keyed by maoni.k
    // and throws.
    if (maoni.p.getAndSet(true)) {
        s7.a_2.c_2.a(maoni.k).b = null
        s7.a_2.c_2.a(maoni.k).c = null
        s7.a_2.c_2.a(maoni.k).a = null
        throw UnsupportedOperationException("Maoni instance cannot be reused to start a new activity. Please build a new Maoni instance.")
    }

    val intent = Intent(this, MaoniActivity::class.java)
    val packageManager = packageManager
    if (packageManager != null) {
        try {
            // Looking up this app's own package; on NameNotFoundException the version extras are
            // simply omitted.
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            if (packageInfo != null) {
                intent.putExtra("APPLICATION_INFO_VERSION_CODE", packageInfo.versionCode)
                intent.putExtra("APPLICATION_INFO_VERSION_NAME", packageInfo.versionName)
                intent.putExtra("APPLICATION_INFO_PACKAGE_NAME", packageInfo.packageName)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }

    // Build-config values come from w7.a_2.a. DEBUG is added only when it is a Boolean, and the
    // others only when non-null, as strings.
    val debug = w7.a_2.a(this, "DEBUG")
    if (debug is Boolean) {
        intent.putExtra("APPLICATION_INFO_BUILD_CONFIG_DEBUG", debug)
    }
    val flavor = w7.a_2.a(this, "FLAVOR")
    if (flavor != null) {
        intent.putExtra("APPLICATION_INFO_BUILD_CONFIG_FLAVOR", flavor.toString())
    }
    val buildType = w7.a_2.a(this, "BUILD_TYPE")
    if (buildType != null) {
        intent.putExtra("APPLICATION_INFO_BUILD_CONFIG_BUILD_TYPE", buildType.toString())
    }

    intent.putExtra("FILE_PROVIDER_AUTHORITY", maoni.j)
    intent.putExtra("SHOW_KEYBOARD_ON_START", maoni.m)
    intent.putExtra("WORKING_DIR", cacheDir.absolutePath)
    intent.putExtra("SCREEN_CAPTURING_FEATURE_ENABLED", maoni.n)

    if (maoni.n) {
        // The screenshot is taken from this activity's decor view before MaoniActivity starts, so
        // it shows the caller's screen.
        val screenshotFile = File(cacheDir, "maoni_feedback_screenshot.png")
        w7.c_2.a(this, window.decorView, screenshotFile)
        intent.putExtra("SCREENSHOT_FILE", screenshotFile.absolutePath)
        val screenshotHint = maoni.e
        if (screenshotHint != null) {
            intent.putExtra("SCREENSHOT_HINT", screenshotHint)
        }
        val includeScreenshotText = maoni.f
        if (includeScreenshotText != null) {
            intent.putExtra("INCLUDE_SCREENSHOT_TEXT", includeScreenshotText)
        }
        val screenshotPreviewHint = maoni.g
        if (screenshotPreviewHint != null) {
            intent.putExtra("SCREENSHOT_PREVIEW_HINT", screenshotPreviewHint)
        }
    }

    // Each optional extra below is added only when its value is non-null.
    intent.putExtra("CALLER_ACTIVITY", javaClass.canonicalName)

    val theme = maoni.i
    if (theme != null) {
        intent.putExtra("THEME", theme)
    }
    val windowTitle = maoni.a
    if (windowTitle != null) {
        intent.putExtra("WINDOW_TITLE", windowTitle)
    }
    val message = maoni.b
    if (message != null) {
        intent.putExtra("MESSAGE", message)
    }
    val extraLayout = maoni.h
    if (extraLayout != null) {
        intent.putExtra("EXTRA_LAYOUT", extraLayout)
    }
    val contentHint = maoni.d
    if (contentHint != null) {
        intent.putExtra("CONTENT_HINT", contentHint)
    }
    val contentErrorText = maoni.c
    if (contentErrorText != null) {
        intent.putExtra("CONTENT_ERROR_TEXT", contentErrorText)
    }

    intent.putExtra("LOGS_CAPTURING_FEATURE_ENABLED", maoni.o)
    intent.putExtra("SHARED_PREFS", maoni.l)
    startActivity(intent)
}

/**
 * Initialises Zendesk every time before opening the help center, with the contact buttons hidden
 * both in the list and in article views.
 */
fun Activity.showHelpCenter() {
    initHelpCenter(false)
    HelpCenterActivity.builder()
        .withContactUsButtonVisible(false)
        .withShowConversationsMenuButton(false)
        .show(this, ViewArticleActivity.builder().withContactUsButtonVisible(false).config())
}

/**
 * Offers feature options the user has not already requested, each remembered by a preference named
 * after the string's resource entry, such as "prefsKeyRequestedFeature_gradients".
 */
fun Activity.showRequestFeatureDialog() {
    val options = listOf(
        R.string.more_templates,
        R.string.gradients,
        R.string.shadows,
        R.string.curved_text,
        R.string.hyperlinks,
        R.string.other
    ).filter {
        !userPrefs.booleanValue("prefsKeyRequestedFeature_" + resources.getResourceEntryName(it))
    }

    // R.string.other is never flagged, so it always remains; when the five features are all
    // requested, only it is left and the form opens directly.
    if (options.size < 2) {
        showFeedbackFormAppendingData(Support.FEATURE_REQUEST)
    } else {
        val key: TestKey = feedback.featureList
        val title = resString(R.string.choose_from_one_of_the_options_below_or_write_your_own)

        val dialog = optionsBuilder(title, options.map { resString(it) }) { index ->
            val resourceEntryName = resources.getResourceEntryName(options[index])
            Analytics.track("feature_request", mapOf("feature" to resourceEntryName))

            // The last entry is "other", which opens a free-text form instead of recording a
            // choice.
            if (index == options.lastIndex) {
                showFeedbackFormAppendingData(Support.FEATURE_REQUEST)
            } else {
                userPrefs.putBooleanValue("prefsKeyRequestedFeature_$resourceEntryName", true)
                showEmailNotificationsDialog()
            }
        }.showSafely()

        key.set(dialog?.findViewById<View>(com.facebook.R.id.select_dialog_listview))
    }
}

/**
 * Unlike showContactErrorDialog, the contact action sits on the cancel button and OK only
 * dismisses.
 */
fun Activity.showSuggestContactDialog(
    reason: String = "android_error",
    title: String = resString(R.string.terrible_failure),
    @StringRes message: Int = R.string.please_try_again_later_or_contact_support_at_s,
    onDismiss: (() -> Unit)? = null,
    onContactClick: () -> Unit = {
        showFeedbackFormAppendingData(append = { joData ->
            joData.put("reason", reason)
        })
    }
) {
    val dialog = alertBuilderWithText(
        getStringFormat(message, resString(R.string.support_at_app_com)),
        title
    ) {
        okButton { }
        cancelButton { onContactClick() }
    }.showSafely(neutralButtonKey = feedback.button.contact.key)

    if (onDismiss != null) {
        if (dialog != null) {
            dialog.setOnDismissListener { onDismiss() }
        } else {
            onDismiss()
        }
    }
}

/**
 * Creates a support ticket from the form payload, tagged with app, reason and any recent service
 * timeouts. When it answers, a note listing the existing attachment files is added through
 * submitNote.
 */
fun Context.submitFeedback(
    joData: JSONObject,
    type: Support,
    subject: String,
    email: String,
    screenshot: File?,
    log: File?
) {
    val externalPingUrl = prefs().getString("prefsKeyExternalPingUrl", "https://www.google.com")!!
    val internalPingUrl = internalPingUrl
    // A timeout counts as recent when it was recorded within the last 300000 ms, which is five
    // minutes; a key never set reads as 0 and is never recent.
    val externalTimeout = System.currentTimeMillis() - prefs().longValue("prefsKeyLastExternalTimeout") < 300000L
    val internalTimeout = System.currentTimeMillis() - prefs().longValue("prefsKeyLastInternalTimeout") < 300000L
    val weBrandTimeout = System.currentTimeMillis() - prefs().longValue("prefsKeyLastWeBrandTimeout") < 300000L
    val cloudFrontTimeout = System.currentTimeMillis() - prefs().longValue("prefsKeyLastCloudFrontTimeout") < 300000L
    val s3Timeout = System.currentTimeMillis() - prefs().longValue("prefsKeyLastS3Timeout") < 300000L

    // getString throws when "comment" or "name" is missing, so both must be in joData.
    val comment = joData.getString("comment")
    val app = if (isWeBrand()) weBrandKey else "dorderioMenu"

    val givenReason = joData.optStringOrNull("reason")
    var reason: String? = null
    if (givenReason != null) {
        // A saving issue reported within five minutes of an external timeout becomes
        // "saving_issue_timeout", and joData is updated to match.
        if (givenReason == "saving_issue" && externalTimeout) {
            reason = givenReason + "_timeout"
            joData.put("reason", reason)
        } else {
            reason = givenReason
        }
    }

    val name = joData.getString("name")
    val subscribed = isPaidSubscriber() || isTrialing()

    // Counts only projects whose stored JSON exists, is not "{}" and parses; broken entries are
    // logged and skipped.
    fun countVideoProjects(): Int {
        val preferences = userPrefs
        val videoProjects = ArrayList<VideoProject>()
        for (id in preferences.jsonValue("prefsKeyVideoProjects", object : TypeToken<List<String>>() {}).orEmpty()) {
            val project = try {
                val json = preferences.getString("prefsKeyVideoProjectForId_$id", null)
                if (json != null && json != "{}") fromJson(json, object : TypeToken<VideoProject>() {}) else null
            } catch (e: Throwable) {
                log(6, e)
                null
            }
            if (project != null) {
                videoProjects.add(project)
            }
        }
        return videoProjects.size
    }

    // A stored count of -1 means unknown; for example, with no count stored and video disabled,
    // the total stays -1 and "unknown" is sent.
    val projects = if (isVideoOnly()) {
        countVideoProjects()
    } else {
        val projectsCreated = userPrefs.getInt("prefsKeyProjectsCreated", -1)
        (if (isVideoEnabled()) countVideoProjects() else 0) + projectsCreated
    }

    val jaTags = JSONArray().put("android").put(app)
    if (reason != null) {
        jaTags.put(reason)
    }
    if (externalTimeout) {
        jaTags.put("timeout_" + externalPingUrl.removePrefix("https://"))
    }
    if (internalTimeout) {
        jaTags.put("timeout_" + internalPingUrl.removePrefix("https://"))
    }
    if (weBrandTimeout) {
        jaTags.put("timeout_" + ApiEndpoint.weBrandUrl().removePrefix("https://"))
    }
    if (cloudFrontTimeout) {
        jaTags.put("timeout_CloudFront")
    }
    if (s3Timeout) {
        jaTags.put("timeout_S3")
    }

    val joParams = JSONObject()
        .put("comment", comment)
        .put("email", email)
        .put("name", if (name.isNotEmpty()) name else email)
        .put("subject", subject)
        .put("tags", jaTags)
        .put("app", app)
        .put("reason", reason)
        .put("subscribed", subscribed)
        .put("type", type.toLowerCaseName())

    if (projects > -1) {
        joParams.put("projects", projects)
    } else {
        joParams.put("projects", "unknown")
    }

    Analytics.track("Send feedback", mapOf("app" to app, "type" to type.toLowerCaseName()))

    // Always anonymous when logged out; a missing ticket id still reaches submitNote, which then
    // falls straight back to fallbackSubmit.
    FirestarterK<JSONObject>(this, "inkive/createticket", joParams.toRequestBody(), anonymous = !isLoggedIn(), callback = { response ->
        val ticketId = response.result?.optStringOrNull("ticket_id")
        val recentLog = File(String.format(Locale.US, logFilePath(this).replace("%g", "%d"), 0))
        val olderLog = File(String.format(Locale.US, logFilePath(this).replace("%g", "%d"), 1))
        val sendFallbackToPremium = subscribed || type == Support.PURCHASE

        val addNote = { note: String ->
            submitNote(ticketId, joData, joParams, note, type, subject, comment, sendFallbackToPremium)
        }

        val attachmentFolder = "crash-screenshots"
        runInBackground {
            // File existence checks run off the main thread; nonexistent files, like null ones,
            // are left out of the list.
            val attachments = listOfNotNull(screenshot, log, recentLog, olderLog).filter { it.exists() }
            // The note is one line per file, such as "crash-screenshots/app0.html"; with no files,
            // the note is an empty string.
            addNote(attachments.joinToString("\n") { "$attachmentFolder/${it.name}" })
        }
    })
}

/**
 * Adds a note to an existing ticket. A null ticket id or a failed note request (code 300 or more)
 * hands the whole payload to fallbackSubmit.
 */
fun Context.submitNote(
    ticketId: String?, joData: JSONObject, joParams: JSONObject, note: String,
    support: Support, subject: String? = null, comment: String? = null, sendFallbackToPremium: Boolean = false
) {
    if (ticketId != null) {
        val joNoteParams = JSONObject()
            .put("ticket_id", ticketId)
            .put("note", note)

        FirestarterK<Any>(this, "inkive/addticketnote", joNoteParams.toRequestBody(), anonymous = !isLoggedIn(), callback = {
            if (it.code >= 300) {
                logError(Exception("Failed to submit ticket note: ${it.code}"))

                // A note of the form "FALLBACK screenshot: a.png" is folded into the params as
                // screenshot = "a.png", so the fallback still carries it.
                if (note.startsWith("FALLBACK "))
                    joParams.put(note.substringAfter("FALLBACK ").substringBefore(':'), note.substringAfter(": "))

                fallbackSubmit(joData, joParams, support, subject, comment, sendFallbackToPremium)
            }
        })
    } else {
        fallbackSubmit(joData, joParams, support, subject, comment, sendFallbackToPremium)
    }
}
