package com.dorderio.core.base

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowInsets
import androidx.recyclerview.widget.RecyclerView
import java.io.File

/** How an activity was launched (its intent, when). */
class LaunchInfo(val intent: Intent? = null, val time: Long = System.currentTimeMillis())

/** Named preference files. */
object Preferences {
    /** The preferences named [name] ("" is the guest file); [userScoped] files are the current user's (named with the user id). */
    @JvmStatic
    fun getNamedPreferences(context: Context, name: String, userScoped: Boolean = true): SharedPreferences =
        context.getSharedPreferences(if (name.isEmpty()) "${context.packageName}_guest" else if (userScoped) "${name}_${prefs().getLong("user_id", 0L)}" else name, Context.MODE_PRIVATE)
}

/** Number of the app's activities that exist now (created, not destroyed). */
var runningActivityCount: Int = 0
    internal set

val appResources: Resources? get() = appContext?.resources
fun appConfiguration(): Configuration = (appContext?.resources ?: Resources.getSystem()).configuration
fun appStorageDir(): File = appContext?.filesDir ?: File(System.getProperty("java.io.tmpdir") ?: ".")

/** The app's cache directory. */
val cacheDir: File get() = appContext?.cacheDir ?: File(System.getProperty("java.io.tmpdir") ?: ".")

val displayMetrics: DisplayMetrics get() = (appContext?.resources ?: Resources.getSystem()).displayMetrics
fun displayMetrics(): DisplayMetrics = displayMetrics

/** Size of the display in px for [config]; with [landscapeAware] the longer side is the width in landscape. */
fun screenSize(config: Configuration, landscapeAware: Boolean, out: Point?): Point {
    val m = displayMetrics
    var w = m.widthPixels
    var h = m.heightPixels
    if (landscapeAware && (config.orientation == Configuration.ORIENTATION_LANDSCAPE) != (w > h)) { val t = w; w = h; h = t }
    return (out ?: Point()).apply { set(w, h) }
}

fun pxToDp(px: Int): Int = (px / displayMetrics.density).toInt()
val Int.dpToPxOrNull: Int? get() = dpToPx(this).takeIf { it > 0 }
val Float.dp: Float @JvmName("dpOfFloat") get() = dpToPx(this)
fun intResource(resId: Int): Int = (appContext?.resources ?: Resources.getSystem()).getInteger(resId)
fun appBarElevation(): Float = dpToPx(4f)

/** Black or white, whichever reads on the accent colour. */
fun accentContrastColor(context: Context): Int = if (accentColor(context).isLightColor()) Color.BLACK else Color.WHITE
fun linkColor(context: Context): Int = accentColor(context)
val Context.colorError: Int get() = attributeColor(this, android.R.attr.colorError, Color.RED)
val Context.maxSize: Int? get() = resources.displayMetrics.let { minOf(it.widthPixels, it.heightPixels) / 3 }.takeIf { it > 0 }
fun tintContext(context: Context): Context = context

/** Whether notifications show the app's name themselves (then a title would repeat it). */
fun omitsNotificationTitle(): Boolean = Build.VERSION.SDK_INT >= 24

@Suppress("DEPRECATION")
val WindowInsets.horizontalInset: Int get() = systemWindowInsetLeft + systemWindowInsetRight
@Suppress("DEPRECATION")
fun insetStart(insets: WindowInsets): Int = insets.systemWindowInsetLeft

/** Keeps [view] above the navigation bar: its bottom padding is [inset]. */
fun applyBottomInset(view: View?, inset: Int) {
    view ?: return
    view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, inset)
}
