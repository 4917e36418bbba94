package com.dorderio.app.utilities

import android.content.SharedPreferences
import com.dorderio.core.base.resString
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/* The preference call forms the migration (LegacyKt.kt) uses: keys given as string resources, and JSON lists. */

fun SharedPreferences.getIntPref(keyRes: Int): Int = getInt(resString(keyRes), 0)

fun SharedPreferences.setLongPref(keyRes: Int, value: Long) {
    edit().putLong(resString(keyRes), value).apply()
}

fun <T> SharedPreferences.setJsonListPref(key: String, value: T, type: TypeToken<T>) {
    edit().putString(key, Gson().toJson(value, type.type)).apply()
}
