@file:JvmName("PreferencesExtKt")

package com.dorderio.core.base

import android.content.Context
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.util.TypedValue

fun SharedPreferences.getInt(key: String): Int = getInt(key, 0)
@JvmName("intPref") fun getInt(prefs: SharedPreferences, key: String): Int = prefs.getInt(key, 0)

fun SharedPreferences.longValue(key: String): Long = getLong(key, 0L)
fun SharedPreferences.longValue(keyRes: Int): Long = getLong(resString(keyRes), 0L)

/** A double stored as its bits (or as a string / float, as older versions did). */
fun SharedPreferences.getDouble(key: String, default: Double = 0.0): Double = when (val value = all[key]) {
    is Long -> java.lang.Double.longBitsToDouble(value)
    is Float -> value.toDouble()
    is Int -> value.toDouble()
    is String -> value.toDoubleOrNull() ?: default
    else -> default
}

fun SharedPreferences.editor(): SharedPreferences.Editor = edit()

fun SharedPreferences.removePref(key: String) = edit().remove(key).apply()
@JvmName("removePrefFrom") fun removePref(prefs: SharedPreferences, key: String) = prefs.removePref(key)

/** The app's package name. */
val appPackageName: String get() = appContext?.packageName ?: "com.dorderio.menus"

/** The drawable of theme attribute [attr] (e.g. selectableItemBackground). */
fun Context.getThemeDrawable(attr: Int): Drawable? {
    val value = TypedValue()
    if (!theme.resolveAttribute(attr, value, true) || value.resourceId == 0) return null
    return getDrawable(value.resourceId)
}
@JvmName("drawableAttr") fun getThemeDrawable(context: Context, attr: Int): Drawable? = context.getThemeDrawable(attr)

/** Pads this view by the system bars' insets: the top (and, with [bottom], the bottom). */
fun android.view.View.fitInsets(top: Boolean, bottom: Boolean = true) {
    val t = paddingTop; val b = paddingBottom
    setOnApplyWindowInsets { insets ->
        @Suppress("DEPRECATION")
        setPadding(paddingLeft, t + (if (top) insets.systemWindowInsetTop else 0), paddingRight, b + (if (bottom) insets.systemWindowInsetBottom else 0))
    }
}
