/*
 * Builds the callback that handles the API reply to an email registration in RegisterActivity. A
 * reply with content and code 200 or 201 goes to handleSignInResponse on a background thread. If
 * that throws, the error is reported, user data is cleared and an error dialog is shown on the UI
 * thread. Any other reply hides the progress indicator and is routed by status code.
 */
package com.dorderio.app.activity.main

import android.view.View
import com.dorderio.app.network.AnyApiResponse as ApiResponse
import com.dorderio.app.network.content
import com.dorderio.core.base.onUiThread
import com.dorderio.app.R
import com.dorderio.app.utilities.GoogleAuthentication
import com.dorderio.app.utilities.clearUserData
import com.dorderio.app.utilities.handleSignInResponse
import com.dorderio.app.utilities.showContactErrorDialog
import com.dorderio.core.util.runInBackground
import com.dorderio.core.view.TextInputEditText
import com.dorderio.core.util.reportException as recordException
import com.dorderio.core.util.reportException as report
import com.dorderio.core.util.showError
import org.json.JSONObject

internal fun RegisterActivity.registerWith(
        password: String,
        languageCode: String,
        countryCode: String,
        email: String,
        firstName: String
): (response: ApiResponse) -> Unit = l@ {
    // Null content fails even with code 200, and codes such as 204 also take the failure branch.
    val isConnectionError = it.content == null || (it.code != 200 && it.code != 201)

    if (!isConnectionError) {
        // The application context is captured so the background block does not need the activity's
        // context.
        val context = applicationContext
        runInBackground {
            try {
                context.handleSignInResponse(it.content as JSONObject, password, true, true, languageCode, countryCode)

                onUiThread {
                }
            } catch (e: Throwable) {
                report(6, e)

                "Failed to parse response from registration: ${it.code} - ${it.content}".let {
                    recordException(Exception(it))
                    context.clearUserData()

                    onUiThread {
                        setProgressVisibility(View.GONE)
                        showContactErrorDialog("email_register_sign_in_failed")
                    }
                }
            }
        }
    } else {
        // The flag only moves from false to true, and only for codes 400 through 500 inclusive, so
        // a 501 leaves it unchanged.
        if (GoogleAuthentication.serverResponded == false && it.code in 400..500)
            GoogleAuthentication.serverResponded = true

        setProgressVisibility(View.GONE)

        // A 409 or 401 whose message lacks "delet" in any case, or that has no content, is retried
        // as a login.
        if ((it.code == 409 || it.code == 401) && (it.content as JSONObject?)?.optString("message")?.contains("delet", true) != true) {
            // The account already exists and was not deleted, so try logging in instead
            logInWithEmail(email, password, firstName,
                    onLoginCompleted = {
                        trackSignInFailure("email", true)
                        recordException(Exception("Email login 404 after register 409 after login 404"))
                        showContactErrorDialog("email_sign_in_404_after_register_409")
                    },
                    onLoginFailed = {
                        handleExistingAccount("email", email)
                    }
            )
            // Returning here skips the status-code routing below.
            return@l
        }

        when (it.code) {
            400 -> {
                // Only this exact message gets an inline error on the email field; other 400
                // replies use the general failure handler.
                if ((it.content as JSONObject?)?.optString("message") == "Not a valid email") {
                    trackSignInFailure("email", true)
                    findViewById<TextInputEditText>(R.id.etEmail).showError(com.dorderio.menus.R.string.please_enter_a_valid_email_address)
                } else
                    handleSignInFailure("email", it.content, it.code, email, true, firstName = firstName)
            }
            else -> handleSignInFailure("email", it.content, it.code, email, true, firstName = firstName)
        }
    }
}
