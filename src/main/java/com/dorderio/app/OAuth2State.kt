package com.dorderio.app

import android.app.Activity
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.currentUserId

// The OAuth2 state and screen checks OAuth2RedirectActivity uses.

/** The OAuth2 state of this app for [App]: its package, the network and the user, checked when the code returns. */
fun App.oAuth2State(): String = "${Dorderio.instance.packageName}:${name.lowercase()}:${currentUserId()}"

/** The screen is still up: results may be shown and events sent. */
val Activity.isRunning: Boolean get() = !isFinishing && !isDestroyed
