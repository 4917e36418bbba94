package com.dorderio.app.utilities

import com.facebook.CallbackManager
import com.facebook.login.LoginManager

/** The read permissions a Facebook sign-in asks for. */
val facebookPermissions = listOf("email", "public_profile")

/** Drops the Facebook login callbacks registered for [callbacks] (when the screen goes). */
fun releaseCallbacks(callbacks: CallbackManager?) {
    if (callbacks != null) LoginManager.getInstance().unregisterCallback(callbacks)
}
