/*
 * Receives OAuth2 redirect URIs, validates them and forwards the authorization code to the app's
 * server. A URI starting with "pdk" is treated as Pinterest, and any other URI is rejected. The
 * state parameter carries a package name before its first colon. A redirect meant for another
 * installed app signed with the same key is therefore re-sent there. Otherwise the state must
 * equal the app's oAuth2State token. With a code present, the query string goes to a schedulepost
 * endpoint, and success is announced as an Event carrying the stored requester number.
 */
package com.dorderio.app

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import com.dorderio.app.model.Event
import org.json.JSONObject
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.showRequestError
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.lowerCaseName
import com.dorderio.core.util.toast
import com.dorderio.menus.R
import kotlin.text.substringBefore
import kotlin.text.startsWith
import kotlin.text.substringAfter
import com.dorderio.core.util.logError
import com.dorderio.core.util.logInfo
import com.dorderio.core.base.appPackageName
import com.dorderio.core.base.getInt as getIntPref
import com.dorderio.core.base.resString as resourceString

class OAuth2RedirectActivity : ToolbarActivity() {

    override val layoutId get() = R.layout.activity_container_no_toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        intent.data?.let { uri ->
            uri.toString()?.let { uriString ->
                logInfo("Authorize: Redirect to $uriString")

                val app = (if (uriString.startsWith("pdk")) App.PINTEREST else null)

                val state = uri.getQueryParameter("state")

                val stateToken = app?.oAuth2State()
                // Read from user prefs and carried into the success Event as its number.
                val requester = userPrefs().getIntPref("prefsKeyOAuth2Requester")
                // substringBefore returns the whole state when it has no colon, so a bare token is
                // compared as a package name; a null state skips forwarding.
                val flavor = state?.substringBefore(':')

                // The redirect belongs to another installed app signed with the same key, so pass it on
                if (flavor != null && flavor != appPackageName &&
                    packageManager.checkSignatures(appPackageName, flavor) == PackageManager.SIGNATURE_MATCH
                ) {
                    logInfo("Authorize: User opened wrong app, redirecting ${uri} to $flavor")

                    // The forwarded intent keeps the original URI, so the other app receives the
                    // same state and code.
                    val intent = Intent(Intent.ACTION_VIEW, uri).setPackage(flavor)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)

                    return
                }

                // Runs only after the forwarding check, so a redirect handed to a
                // matching-signature package never reaches this token comparison.
                if (app == null || state != stateToken) {
                    logError(
                        if (app == null)
                            "Authorize: Unsupported URI $uri"
                        else
                            "Authorize: State token was tampered with ($state != $stateToken)"
                    )
                    toast(resourceString(R.string.terrible_failure) + "\n" + resourceString(R.string.please_try_again_soon))
                    finish()
                    return
                }

                val code = uri.getQueryParameter("code")

                // A redirect without a code is treated as the user declining, so it finishes
                // without a toast.
                if (code == null) {
                    logInfo("Authorize: User declined authorization")
                    finish()
                    return
                }

                logInfo("Authorize: Authorization code received")

                showProgress(R.string.processing)
                progressDialog?.setOnDismissListener { finish() }

                FirestarterK<JSONObject>(
                    this,
                    "schedulepost/${app.lowerCaseName}?" + uriString.substringAfter('?', ""),
                    rescheduleOnError = true
                ) {
                    // isRunning guards both branches, so nothing is sent or shown once the
                    // activity has stopped running.
                    if (it.status == 200 && isRunning) {
                        logInfo("Authorize: Authorization code redirected to server")
                        Event("cmdOAuth2Authorized", number = requester, obj = app, data = it.result).send(100)
                    } else if (isRunning) {
                        logError("Authorize: Unable to redirect authorization code to server, ${it.status}, ${it.result}")
                        showRequestError()
                    }

                    // Runs on every response, whatever the status and whether or not the activity
                    // is running.
                    hideProgress()
                }

                return
            }
        }

        // Reached only when the intent has no data, because uri.toString() is never null and every
        // path inside returns.
        finish()
    }
}
