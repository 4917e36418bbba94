/*
 * Builds a callback that, given a request body, sends a Facebook sign-in through
 * signInWithFacebook with the captured token, email, names, reactivation flag, locale codes and
 * email consent.
 */
package com.dorderio.app

import com.facebook.AccessToken
import okhttp3.RequestBody

fun SignIn.facebookSignInRequest(
    token: AccessToken,
    email: String,
    firstName: String?,
    lastName: String?,
    enteredCustomEmail: Boolean,
    reactivate: Boolean,
    languageCode: String?,
    countryCode: String?,
    emailConsent: Boolean?
): (RequestBody) -> Unit = {
    signInWithFacebook(
        it,
        token,
        email,
        firstName,
        lastName,
        enteredCustomEmail,
        reactivate,
        languageCode,
        countryCode,
        emailConsent
    )
}
