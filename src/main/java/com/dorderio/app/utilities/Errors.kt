package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import androidx.fragment.app.Fragment
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.isOnline
import com.dorderio.core.util.toast
import com.dorderio.menus.R

/*
 * The app's plain error messages: a toast for a failed background action, a dialog when the user
 * has to know (showContactErrorDialog in Support.kt offers contacting support).
 */

fun Context?.toastError() {
    this?.toast(R.string.unfortunately_an_error_has_occurred_please_try_again_etc)
}

fun Fragment?.toastError() = this?.context.toastError()

fun Context?.toastLoadError() {
    this?.toast(R.string.failed_to_load_image)
}

/** An error dialog (the generic message, OK). */
fun Activity?.showError() {
    if (this == null || isFinishing) return
    alertCompat(getString(R.string.unfortunately_an_error_has_occurred_please_try_again_etc), getString(R.string.error)) {
        positiveButton(android.R.string.ok)
    }.show()
}

fun Fragment.showError() = activity.showError()

@JvmName("showErrorIn")
fun showError(activity: Activity?) = activity.showError()

fun Activity?.showDefaultError() = showError()
fun Activity?.showUnexpectedError() = showError()
fun Activity?.showGenericError() = showError()
fun Fragment.showGenericError() = activity.showError()
fun Activity?.showRequestError() = showError()

/** The connection error dialog. */
fun Activity?.showConnectionError() {
    if (this == null || isFinishing) return
    alertCompat(getString(R.string.please_check_your_internet_connection_and_try_again), getString(R.string.error)) {
        positiveButton(android.R.string.ok)
    }.show()
}

/** Asks before signing out. */
fun Activity.confirmLogOut(flow: LogOutFlow) {
    alertCompat(getString(com.dorderio.menus.R.string.are_you_sure_q)) {
        positiveButton(android.R.string.ok) { logOut(flow) }
        negativeButton(android.R.string.cancel)
    }.show()
}

/**
 * A request failed: offline, the user is offered to retry ([retry]) once connected; [onFailure]
 * hears whether the device was online, so an online failure can show its own dialog.
 */
fun handleRequestError(activity: Activity?, message: String?, retry: () -> Unit, onFailure: (Boolean) -> Unit) {
    val online = isOnline(activity)
    if (!online && activity != null && !activity.isFinishing) {
        activity.alertCompat(message ?: activity.getString(R.string.please_check_your_internet_connection_and_try_again), activity.getString(R.string.error)) {
            positiveButton(R.string.retry) { retry() }
            negativeButton(android.R.string.cancel)
        }.show()
    }
    onFailure(online)
}
