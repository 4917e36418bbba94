package com.dorderio.app.utilities

import android.app.Activity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions

/**
 * Google sign-in of one screen: the client that gives the sign-in intent, signs in silently and
 * signs out. The companion holds the process-wide flags of the sign-in flows.
 */
class GoogleAuthentication(activity: Activity) {
    val client: GoogleSignInClient = GoogleSignIn.getClient(activity,
        GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestProfile().build())

    val signInIntent get() = client.signInIntent

    fun signOut() { client.signOut() }

    /** Signs in without UI when an account is signed in already; [onResult] gets it or null. */
    fun silentSignIn(onResult: (GoogleSignInAccount?) -> Unit) {
        client.silentSignIn().addOnCompleteListener { onResult(if (it.isSuccessful) it.result else null) }
    }

    companion object {
        const val REQUEST_SIGN_IN = 9001

        /** A Google sign-in was started (null: none yet). */
        @JvmField var signInStarted: Boolean? = null
        /** The started Google sign-in failed. */
        @JvmField var signInFailed: Boolean? = null
        /** Whether the server answered a registration with an error status. */
        @JvmField var serverResponded: Boolean? = null
        /** Whether the state of e-mail sign-in is known (null: not asked yet). */
        @JvmField var emailStatusKnown: Boolean? = null
        /** E-mail sign-in is refused by the server (password reset answered 4xx without body). */
        @JvmField var emailSignInBlocked: Boolean = false
    }
}
