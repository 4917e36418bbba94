package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.FirestarterK
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.appContext
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.isOnline
import com.dorderio.menus.R
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import kotlin.coroutines.resume

/*
 * The server side of the purchase engine: validation of a Play purchase, the unlock that follows
 * and their error paths. The server's answers are the only source of an unlocked plan.
 */

/** The callbacks PurchaseValidationHandler hands on, by the names it uses. */
internal typealias PurchaseRetryCallback = PurchaseCompletion
internal typealias PurchaseUnlockCallback = UnlockResultListener
internal typealias PurchaseErrorCallback = ReleasePurchaseAction
internal typealias PurchaseSuccessCallback = UnlockResultCallback

/** The message of a failed answer: the server's "message" or "error", or the plain body text. */
val ApiResponse<*>.message: String?
    get() = when (val r = result) {
        is JSONObject -> r.optString("message").ifEmpty { r.optString("error") }.ifEmpty { null }
        is String -> r.ifEmpty { null }
        else -> null
    }

val ApiResponse<*>.httpStatus: Int get() = status

/** A text with the user's e-mail addresses and session values taken out, for reports. */
fun String.sanitized(): String = replace(Regex("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+"), "<email>")
    .replace(Regex("(user_token|user_hash|token|password)=[^;&\\s]*"), "$1=<hidden>")

fun isOffline(context: Context?): Boolean = !isOnline(context)

/** Sends [purchase] to the server (payment/validate); PurchaseValidationHandler takes the answer. */
internal fun SubscriptionIab.validateWithServer(purchase: Purchase, details: SkuDetails?, justPurchased: Boolean, cancelled: Boolean, foreignPurchases: List<Purchase>?) {
    val handler = PurchaseValidationHandler(this, cancelled, purchase, foreignPurchases, details, true, justPurchased, isSignedIn())
    FirestarterK<JSONObject>(activity() ?: appContext, "payment/validate", validationForm(purchase, "subs"), callback = { handler(it) })
}

/** The form payment/validate takes for [purchase] of [type] ("subs" or "inapp"). */
internal fun validationForm(purchase: Purchase, type: String) = okhttp3.FormBody.Builder()
    .add("purchase", purchase.originalJson)
    .add("signature", purchase.signature)
    .add("sku", purchase.c())
    .add("order_id", purchase.orderIdOf)
    .add("type", type)
    .build()

/** A validation the server refused: the user can retry or contact support; nothing is unlocked. */
fun SubscriptionIab.handlePurchaseError(
    purchase: Purchase, productDetails: SkuDetails?, justPurchased: Boolean,
    response: ApiResponse<*>?, error: Throwable?, retry: () -> Unit
) {
    Analytics.track("Purchase validation failed", mapOf("code" to response?.code, "product" to purchase.c(), "reason" to reason))
    billingHelper.releasePurchase(purchase)
    dismissProgress(true)
    val activity = activity() ?: return
    val message = response?.message ?: activity.getString(R.string.unfortunately_an_error_has_occurred_please_try_again_etc)
    activity.alertCompat(message, activity.getString(R.string.error)) {
        positiveButton(R.string.retry) { retry() }
        negativeButton(android.R.string.cancel)
    }.show()
}

/**
 * The server's answer on unlocking a validated purchase: the user state it reports is kept, then
 * the purchase completes; a failed unlock shows the unlock dialog.
 */
fun SubscriptionIab.handleUnlockResult(
    purchase: Purchase, productDetails: SkuDetails?, justPurchased: Boolean,
    apiResponse: ApiResponse<*>, unlockResult: ApiResponse<*>, completion: () -> Unit
) {
    val user = unlockResult.result as? JSONObject
    if (unlockResult.success && user != null) {
        storeUserState(user)
        completion()
    } else {
        activity()?.showUnlockFailedDialog(purchase, reason(), UnlockResultHandler(this, purchase))
    }
}

/** Asks the server for the user state after a validated purchase, then hands the answer on. */
fun ToolbarActivity?.handleUnlockFlow(whenDone: (Boolean) -> Unit, handleUnlock: (ApiResponse<*>) -> Unit, handleError: () -> Unit) {
    val context = this ?: appContext ?: return
    FirestarterK<JSONObject>(context, "business/users/me", callback = { response ->
        if (response.success) {
            handleUnlock(response)
            whenDone(isPro)
        } else handleError()
    })
}

/** The purchase went through: progress ends and the screen reports success to its caller. */
fun ToolbarActivity.complete(skipPayMode: Boolean) {
    hideProgress()
    setResult(Activity.RESULT_OK, Intent().putExtra("skipPayMode", skipPayMode))
}

/** An already unlocked plan: the screen reports success to its caller. */
fun Activity?.unlock() {
    this?.setResult(Activity.RESULT_OK)
}

/** The current screen is shown to the user. */
val ScreenFragment.screenVisible: Boolean get() = isVisible

/** Runs [action] once the activity is in the foreground. */
fun ToolbarActivity?.whenScreenVisible(action: (ToolbarActivity) -> Unit) {
    val activity = this ?: return
    if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return action(activity)
    activity.lifecycle.addObserver(object : LifecycleEventObserver {
        override fun onStateChanged(source: androidx.lifecycle.LifecycleOwner, event: Lifecycle.Event) {
            if (event == Lifecycle.Event.ON_RESUME) {
                activity.lifecycle.removeObserver(this)
                action(activity)
            }
        }
    })
}

/** A purchase failed while the screen was hidden: the user hears of it when it shows. */
object ScreenHiddenCallback : (ToolbarActivity) -> Unit {
    override fun invoke(activity: ToolbarActivity) = activity.toastError()
}

/**
 * A purchase Play reports could not be unlocked (the user is not signed in): OK tries again
 * ([onResult] true), cancel leaves ([onResult] false).
 */
fun Activity.showUnlockFailedDialog(purchase: Purchase, reason: String, onResult: (Boolean) -> Unit): AlertDialog? =
    alertCompat(getString(R.string.something_went_wrong_please_contact_s, getString(R.string.premium_at_app_com)), getString(R.string.error)) {
        positiveButton(R.string.retry) { onResult(true) }
        negativeButton(android.R.string.cancel) { onResult(false) }
    }.show()

/** Opens Google Play services in the store, to install or update it. */
fun Activity.appInstaller() {
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms")))
}

/** The user state as the server reports it now (null when it could not be had). */
suspend fun currentUserState(): JSONObject? = suspendCancellableCoroutine { cont ->
    val context = appContext ?: return@suspendCancellableCoroutine cont.resume(null)
    FirestarterK<JSONObject>(context, "business/users/me", callback = { response ->
        if (cont.isActive) cont.resume(if (response.success) response.result else null)
    })
}

/** Keeps the user state the server reported. */
fun SubscriptionIab.updateUserState(user: JSONObject?) {
    if (user != null) storeUserState(user)
}

/** Sends a card subscription's setup intent to the server; the answer goes to continueAfterSetup. */
suspend fun SubscriptionIab.validateOnServer(setupIntent: com.stripe.android.model.SetupIntent, product: String) {
    val context = activity() ?: appContext ?: return
    val body = okhttp3.FormBody.Builder()
        .add("setup_intent", setupIntent.id.orEmpty())
        .add("sku", product)
        .add("type", "stripe")
        .build()
    val response = suspendCancellableCoroutine<ApiResponse<JSONObject>> { cont ->
        FirestarterK<JSONObject>(context, "payment/validate", body, callback = { if (cont.isActive) cont.resume(it) })
    }
    SetupResultHandler(this, setupIntent, response, RetryValidationAction(this, setupIntent, product))(response)
}

/**
 * The server's answer on a card subscription: its user state is kept and the plan it reports
 * decides; a refusal shows its message with a retry.
 */
fun SubscriptionIab.continueAfterSetup(setupIntent: com.stripe.android.model.SetupIntent, response: ApiResponse<*>, result: ApiResponse<*>, retry: () -> Unit) {
    val user = result.result as? JSONObject
    if (result.success && user != null) {
        storeUserState(user)
        if (isUnlocked) onSubscribed(false) else updateSubscriptionState(false, null)
    } else {
        dismissProgress(true)
        val activity = activity() ?: return
        activity.alertCompat(result.message ?: activity.getString(R.string.unfortunately_an_error_has_occurred_please_try_again_etc), activity.getString(R.string.error)) {
            positiveButton(R.string.retry) { retry() }
            negativeButton(android.R.string.cancel)
        }.show()
    }
}
