/*
 * Turns a Facebook login result into the list of pages the user manages. onTokenReceived checks
 * the token and the granted permissions, shows progress and sends an async me/accounts request.
 * The response goes to processPageAccess, which either fills the authenticator's pages or shows an
 * alert built with AlertCallback, which hides progress.
 */
package com.dorderio.app.utilities

import android.view.View
import com.dorderio.core.base.formatString
import com.dorderio.core.base.getString
import com.dorderio.core.util.Logger
import com.dorderio.core.util.createAlert
import com.dorderio.core.util.showDialog
import com.dorderio.core.util.showToast
import com.dorderio.menus.R
import com.facebook.AccessToken
import com.facebook.GraphRequest
import com.facebook.GraphResponse

class FacebookTokenCallback(
    private val readPermissions: Set<String>,
    private val authenticator: SocialNetworkAuthenticator
) {
    companion object {
        /**
         * Runs as the Graph request callback; the expiry is read from the user token before the
         * request and handed to PageCollector.
         */
        fun processPageAccess(authenticator: SocialNetworkAuthenticator, tokenExpirationMillis: Long, r: GraphResponse) {
            Logger.info("Facebook scheduler page access: error=${r.error}")

            // On an error response only the progress indicator is hidden and no alert is shown.
            if (!r.hasError(authenticator.currentActivity())) {
                val accounts = ArrayList<Any>()

                // A missing body or data array leaves accounts empty, so it gets the same alert as
                // an account with no pages.
                r.jsonObject?.optJSONArray("data")?.let { it.collectPages(accounts, PageCollector(tokenExpirationMillis)) }

                // Pages are assigned only when at least one was collected, so an empty result
                // never overwrites authenticator.pages.
                if (accounts.isEmpty()) {
                    authenticator.currentActivity()?.createAlert(
                        formatString(R.string.s1_does_not_allow_other_apps_to_post_directly_to_your_profile_etc_s1, App.FACEBOOK.displayName),
                        getString(R.string.sorry),
                        AlertCallback(authenticator)::showAlert
                    )?.showDialog()
                } else
                    authenticator.pages = accounts
            } else
                authenticator.setProgressVisibility(View.GONE)
        }
    }

    fun onTokenReceived(token: AccessToken?, acceptedPermissions: Collection<String>?) {
        // A null token or any missing requested permission rejects the login with both a toast and
        // an alert.
        if (token == null || !readPermissions.hasAllPermissions(acceptedPermissions)) {
            authenticator.currentActivity()?.showToast(R.string.please_accept_all_the_requested_permissions_to_continue)
            authenticator.currentActivity()?.createAlert(
                formatString(R.string.s1_does_not_allow_other_apps_to_post_directly_to_your_profile_etc_s1, App.FACEBOOK.displayName),
                getString(R.string.sorry),
                AlertCallback(authenticator)::showAlert
            )?.showDialog()

        } else {
            authenticator.setProgressVisibility(View.VISIBLE)
            // Captured here so the async callback gets this token's expiry.
            val tokenExpirationMillis = token.expires.time

            // Fetch the pages the user manages, with their page tokens
            GraphRequest.newGraphPathRequest(token, "me/accounts") {
                processPageAccess(authenticator, tokenExpirationMillis, it)
            }.apply {
                parameters = graphRequestParameters().apply {
                    putString("fields", "access_token,tasks,name,picture.type(normal)")
                }
            }.executeAsync()
        }
    }
}
