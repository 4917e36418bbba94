/*
 * Reads and writes the app's default SharedPreferences. prefs() needs appContext to be set first
 * and throws otherwise. The readers turn a missing key into false or an empty string or set. All
 * writers go through set(), which picks the editor call by the value's type and applies it without
 * waiting.
 */
@file:JvmName("PreferencesKt")

package com.dorderio.core.base

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

/** The app's default preferences. */
@Suppress("DEPRECATION")
fun prefs(): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext ?: error("no app context yet"))
fun preferences(): SharedPreferences = prefs()
fun getPrefs(): SharedPreferences = prefs()
/**
 * Reads through the given context, so it works even before appContext is set.
 */
@Suppress("DEPRECATION")
fun Context.prefs(): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)

fun SharedPreferences.isFlagSet(key: String): Boolean = getBoolean(key, false)
@JvmName("isFlagSetIn") fun isFlagSet(prefs: SharedPreferences, key: String): Boolean = prefs.isFlagSet(key)
/**
 * A missing key, or one whose stored value is null, reads as "".
 */
fun SharedPreferences.getString(key: String): String = getString(key, null).orEmpty()
@JvmName("getStringFrom") fun getString(prefs: SharedPreferences, key: String): String = prefs.getString(key)
fun SharedPreferences.loadStringSet(key: String): Set<String> = getStringSet(key, null).orEmpty()
fun SharedPreferences.getStrings(key: String): Set<String> = loadStringSet(key)

/**
 * Each call opens its own editor and applies it, so writing several keys this way makes one apply
 * per key.
 */
fun SharedPreferences.set(key: String, value: Any?) {
    edit().apply {
        // A type not listed below is stored as its toString(), and so are set elements, so it
        // reads back as a string.
        when (value) {
            // Null removes the key, so a later read returns the getter's default.
            null -> remove(key)
            is Boolean -> putBoolean(key, value)
            is Int -> putInt(key, value)
            is Long -> putLong(key, value)
            is Float -> putFloat(key, value)
            is String -> putString(key, value)
            is Set<*> -> putStringSet(key, value.map { it.toString() }.toSet())
            else -> putString(key, value.toString())
        }
    }.apply()
}
@JvmName("setIn") fun set(prefs: SharedPreferences, key: String, value: Any?) = prefs.set(key, value)
fun SharedPreferences.setBoolean(key: String, value: Boolean) = set(key, value)
fun SharedPreferences.storeBoolean(key: String, value: Boolean) = set(key, value)
fun SharedPreferences.setLong(key: String, value: Long) = set(key, value)
fun SharedPreferences.storeStringSet(key: String, value: Set<String>) = set(key, value)
fun SharedPreferences.putSet(key: String, value: Set<String>) = set(key, value)
fun putPref(prefs: SharedPreferences, key: String, value: Any?) = prefs.set(key, value)
/** Sets the flag [key] in the default preferences. */
fun putPref(key: String) = prefs().set(key, true)
