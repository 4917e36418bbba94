/*
 * Routes an email sign-in API response to an outcome: a body with the expected success status is
 * validated and then finished in a coroutine, client errors map each status to a callback or
 * dialog, and everything else goes to onSignInFailure. Confirming reactivation on 423 re-sends the
 * request with reactivate set, so that response must be 202.
 */
package com.dorderio.app

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.describeResponse
import com.dorderio.app.utilities.GoogleAuthentication
import com.dorderio.core.base.formatString
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.launchWith
import com.dorderio.core.util.logException
import com.dorderio.core.util.okButton
import com.dorderio.core.util.showDialog
import com.dorderio.menus.R
import okhttp3.RequestBody
import org.json.JSONObject

fun SignIn.handleSignInResponse(
    reactivate: Boolean,
    email: String,
    password: String,
    firstName: String?,
    postParams: RequestBody,
    onInvalidEmail: ((String) -> Unit)?,
    onWrongCredentials: (String) -> Unit,
    onUserDoesNotExist: ((String) -> Unit)?,
    response: ApiResponse<JSONObject>
) {
    val token = response.result

    // A reactivation request is answered with 202 instead of 200
    if (token != null && response.status == if (reactivate) 202 else 200) {
        val context = activity().applicationContext

        // A cancelled sign-in or a body that fails validation ends here; this function runs
        // nothing else.
        if (!isSignInCancelled() && validateSignInResponse("email", token, email)) {
            launchWith(scope = activity().lifecycleScope) {
                signInSuccess(context, response, password, email, firstName)
            }
        }
    } else when (response.status) {
        in 400..500 -> {
            val googleAuthPostedOnBackgroundThread = GoogleAuthentication.signInStarted

            // Sets the Google failure flag only when sign-in had started and the flag is exactly
            // false; a null flag stays null.
            if (googleAuthPostedOnBackgroundThread == true) {
                if (GoogleAuthentication.signInFailed == false)
                    GoogleAuthentication.signInFailed = true
            }

            activity().setProgressVisibility(View.GONE)

            when (response.status) {
                400, 401 -> {
                    onSignInResult("email", false)

                    when {
                        // Only a 400 whose message is exactly "Not a valid email" goes to
                        // onInvalidEmail, or to onWrongCredentials when that is null.
                        response.status == 400 && (response.result as? JSONObject)?.optString("message") == "Not a valid email" ->
                            (onInvalidEmail ?: onWrongCredentials)(email)
                        else ->
                            onWrongCredentials(email)
                    }
                }
                // A given onUserDoesNotExist handles it alone; otherwise a failed result is
                // reported first.
                404 ->
                    (onUserDoesNotExist ?: run {
                        onSignInResult("email", false)
                        onWrongCredentials
                    })(email)
                409 -> {
                    onSignInResult("email", false)
                    activity().alertCompat(
                        formatString(R.string.for_security_reasons_weve_sent_an_email_to_s_etc, email)
                    ) {
                        okButton { }
                    }.showDialog()
                }
                // No sign-in result is reported here, and choosing No reports none.
                423 -> {
                    activity().alertCompat(
                        R.string.your_account_is_currently_deactivated_reactivate_now_q,
                        R.string.reactivate_account_q
                    ) {
                        positiveButton(R.string.yes) {
                            // Re-sends the same body and callbacks, so the repeat response is
                            // judged against 202.
                            signInWith(
                                postParams,
                                email,
                                password,
                                firstName,
                                onInvalidEmail,
                                onUserDoesNotExist,
                                onWrongCredentials,
                                reactivate = true
                            )
                        }

                        negativeButton(R.string.no) { }
                    }.showDialog()
                }
                else -> {
                    // Any other 4xx, and 500, is reported with its status number as the error
                    // code, e.g. "403".
                    logException(Exception("Failed to sign in: ${response.status} - ${describeResponse(response.result)}"))
                    onSignInError("email", response.status.toString(), email, false, null, null, firstName)
                }
            }
        }
        else -> {
            // Covers statuses outside 400 to 500 and a success status that arrived without a body.
            onSignInFailure("email", token, response.status, email, false, null, firstName)
        }
    }
}
