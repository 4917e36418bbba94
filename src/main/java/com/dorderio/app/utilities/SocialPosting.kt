package com.dorderio.app.utilities

import android.app.Activity
import android.content.Intent
import com.dorderio.menus.R
import com.facebook.CallbackManager
import model.SocialTarget

// What the scheduler screens (NetworkPicker, BoardPicker, Schedule) call: the connected accounts,
// the upgrade and Facebook's result callbacks.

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

// What Schedule's list calls: networks' posting abilities, dates and sharing a post.

/** Networks the server posts to right away (accounts signed in for posting). */
fun App.canPostNow(): Boolean = canPostToProfile || canPostToPages

/** Networks the server posts to on its own once scheduled. */
fun App.canAutoPost(): Boolean = this == App.PINTEREST || this == App.TWITTER

val App.icon: Int get() = iconRes

/** The time format the server reads a post's schedule_time in (UTC). */
val com.dorderio.core.util.DateSerialization.dateTimeFormat: java.text.SimpleDateFormat get() = utcFormatter

/**
 * Shares a post ([text], of a design of [type]) from the device: in [app] when it is installed,
 * otherwise through the system chooser; [postId] names the post in the shared extras.
 */
fun sharePost(activity: Activity, app: App, type: String?, postId: String, text: String?) {
    val send = Intent(Intent.ACTION_SEND).setType(if (type == "video") "video/*" else "text/plain")
        .putExtra(Intent.EXTRA_TEXT, text.orEmpty()).putExtra("postId", postId)
    if (app.isInstalled(activity)) activity.startActivity(send.setPackage(app.packageName))
    else activity.startActivity(Intent.createChooser(send, app.displayName))
}

/** An intent that opens this screen (its name as the "argScreen" extra). */
fun com.dorderio.app.Screen.intent(): Intent = Intent().putExtra("argScreen", name)

fun color(fragment: androidx.fragment.app.Fragment, resId: Int): Int = fragment.requireContext().getColor(resId)

fun drawable(context: android.content.Context?, resId: Int): android.graphics.drawable.Drawable? =
    (context ?: com.dorderio.core.base.appContext)?.getDrawable(resId)

fun isNightMode(context: android.content.Context?): Boolean =
    (context?.resources?.configuration?.uiMode ?: 0) and android.content.res.Configuration.UI_MODE_NIGHT_MASK == android.content.res.Configuration.UI_MODE_NIGHT_YES

/** Tints [drawable] with [color] ([mutate]: on its own copy, so other users of it keep theirs); [nightMode] is how the screen shows. */
fun tint(drawable: android.graphics.drawable.Drawable?, color: Int, nightMode: Boolean, mutate: Boolean) {
    (if (mutate) drawable?.mutate() else drawable)?.setTint(color)
}

/** Names the buttons of a shown dialog with [key] (for tests). */
fun <D : androidx.appcompat.app.AlertDialog> D?.withTestKey(key: String?): D? = com.dorderio.core.util.setTestKeys(this, key)

/** Keeps this view's content clear of the system bars: their bottom inset is added to its bottom padding. */
fun android.view.View.applyWindowInsets() {
    val bottom = paddingBottom
    setOnApplyWindowInsetsListener { v, insets ->
        v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, bottom + insets.systemWindowInsetBottom)
        insets
    }
}
