/*
 * Reports a failed Facebook sign-in through onSignInError, tagged "fb" and "android_error",
 * passing the access token's raw string.
 */
package com.dorderio.app

import com.facebook.AccessToken

fun SignIn.logFacebookError(
    email: String,
    newUser: Boolean,
    token: AccessToken,
    firstName: String?,
    thisRun: Throwable
) = onSignInError("fb", "android_error", email, newUser, token.token, null, firstName, thisRun)
