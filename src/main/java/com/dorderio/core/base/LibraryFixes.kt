package com.dorderio.core.base

import android.content.SharedPreferences
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

fun colorOf(fragment: Fragment, resId: Int): Int = colorOf(fragment.requireContext(), resId)
fun accentColor(fragment: Fragment): Int = accentColor(fragment.requireContext())
fun backgroundColor(fragment: Fragment): Int = backgroundColor(fragment.requireContext())

/** Stores [value] under [key] as JSON of the given [type]. */
@JvmName("setTyped") fun set(prefs: SharedPreferences, key: String, value: Any?, type: TypeToken<*>) =
    prefs.edit().putString(key, value?.let { Gson().toJson(it, type.type) }).apply()
