package com.dorderio.core.base

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Point
import android.provider.Settings
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.google.gson.GsonBuilder

/** The app's Gson, and one with no settings. */
val gson: Gson by lazy { GsonBuilder().serializeSpecialFloatingPointValues().create() }
val gsonPlain: Gson by lazy { Gson() }

/** Runs [action] on the main thread after [delayMillis]. */
fun delayed(delayMillis: Long, action: () -> Unit) = runDelayed(delayMillis, action)
fun schedule(delayMillis: Long, action: () -> Unit) = runDelayed(delayMillis, action)

/** Set while a screen clears its back stack, so listeners can ignore the pops. */
var isClearingBackStack = false

/** Size of the display in px. */
val screenInfo: Point
    get() {
        val metrics = (appContext?.resources ?: android.content.res.Resources.getSystem()).displayMetrics
        return Point(metrics.widthPixels, metrics.heightPixels)
    }

/** The screen type of this fragment, when it is one of the app's screens. */
val androidx.fragment.app.Fragment.screenInfo: ScreenType? get() = (this as? com.dorderio.core.fragment.ScreenFragment)?.screen

/** The context this fragment is attached to. */
fun Fragment.hostContext(): Context = requireContext()

/** The activity of this context, if any. */
val Context.activity: Activity?
    get() {
        var c: Context? = this
        while (c is ContextWrapper) {
            if (c is Activity) return c
            c = c.baseContext
        }
        return null
    }

/** The app's name. */
fun appName(context: Context): String = context.applicationInfo.loadLabel(context.packageManager).toString()

/** This installation's id. */
@android.annotation.SuppressLint("HardwareIds")
fun deviceId(): String = appContext?.let { Settings.Secure.getString(it.contentResolver, Settings.Secure.ANDROID_ID) } ?: ""

/** The string resource named [key] ("" when there is none). */
fun getStringByKey(key: String): String = key.resourceByName("string").takeIf { it != 0 }?.let { resString(it) }.orEmpty()
fun getResourceString(resId: Int): String = resString(resId)
fun getColorInt(resId: Int): Int = colorOf(resId)
fun getColor(context: Context?, resId: Int): Int = context?.let { colorOf(it, resId) } ?: colorOf(resId)
fun colorRes(resId: Int): Int = colorOf(resId)
fun colorRes(context: Context, resId: Int): Int = colorOf(context, resId)

fun Context.highlightColor(): Int = accentColor(this)
fun Context.fieldColor(): Int = attributeColor(this, android.R.attr.colorControlNormal, Color.LTGRAY)
fun Context.dividerColor(): Int = attributeColor(this, android.R.attr.listDivider, Color.LTGRAY)
fun disabledColor(context: Context?): Int = context?.let { attributeColor(it, android.R.attr.textColorHint, Color.GRAY) } ?: Color.GRAY

/** The editor of the default preferences. */
fun editPrefs(): SharedPreferences.Editor = prefs().edit()

/** Something with a stable name (screens, items). */
interface Identifiable {
    val id: String get() = javaClass.simpleName

    companion object {
        /** The name of [value]: its id, an enum's name, else its text. */
        @JvmStatic
        fun nameOf(value: Any?): String = when (value) {
            is Identifiable -> value.id
            is Enum<*> -> value.name
            else -> value.toString()
        }
    }
}
