package com.dorderio.core.base

import android.view.View
import android.content.SharedPreferences
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/** The colour [resId] in [view]'s theme. */
fun colorOf(view: View, resId: Int): Int = view.context.getColor(resId)

fun colorOf(fragment: Fragment, resId: Int): Int = colorOf(fragment.requireContext(), resId)
fun accentColor(fragment: Fragment): Int = accentColor(fragment.requireContext())
fun backgroundColor(fragment: Fragment): Int = backgroundColor(fragment.requireContext())

/** Stores [value] under [key] as JSON of the given [type]. */
@JvmName("setTyped") fun set(prefs: SharedPreferences, key: String, value: Any?, type: TypeToken<*>) =
    prefs.edit().putString(key, value?.let { Gson().toJson(it, type.type) }).apply()

/** The context a view's tint resolves its colours in. */
fun tintContext(view: android.view.View): android.content.Context = tintContext(view.context)

@JvmName("longValueOf") fun longValue(prefs: SharedPreferences, key: String): Long = prefs.longValue(key)
@JvmName("themeColorOf") fun themeColor(fragment: Fragment): Int = primaryColor(fragment.requireContext())
