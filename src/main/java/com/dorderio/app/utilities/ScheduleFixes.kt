package com.dorderio.app.utilities

import android.app.Activity
import android.content.Intent
import com.dorderio.menus.R
import com.facebook.CallbackManager
import model.SocialTarget

// Members the scheduler screens (issue 16: NetworkPicker, BoardPicker, Schedule) call that the
// utilities do not offer yet.

/** The connected scheduler accounts. */
val socialTargets: List<SocialTarget> get() = socialTargetsConnected

/** Sends the user to the plan upgrade (request 1122) for [reason]. */
fun Activity?.upgrade(reason: String) = UtilsKt.startUpgrade(this, reason, false, false, 0)

/** Hands an activity result to the Facebook callbacks waiting for it. */
fun CallbackManager.handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
    onActivityResult(requestCode, resultCode, data)

/** Drops the Facebook sign-in callback this manager holds (the screen is going away). */
fun CallbackManager.unregisterCallback() = com.facebook.login.LoginManager.getInstance().unregisterCallback(this)

/** Adds [transform] of each element of this array to [destination]. */
@Suppress("UNCHECKED_CAST")
fun <E, R, C : MutableCollection<in R>> org.json.JSONArray.mapTo(destination: C, transform: (E) -> R): C {
    for (i in 0 until length()) destination.add(transform(get(i) as E))
    return destination
}
