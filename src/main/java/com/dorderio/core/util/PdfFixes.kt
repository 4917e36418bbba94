package com.dorderio.core.util

import android.content.SharedPreferences
import android.os.Bundle
import com.google.gson.reflect.TypeToken

/** The object stored as JSON under [key] of [bundle]. */
fun <T> getObject(bundle: Bundle, key: String, type: TypeToken<T>): T? = bundle.getObject(key, type)

/** The root view of [fragment]'s activity. */
fun rootView(fragment: androidx.fragment.app.Fragment?): android.view.View? = rootView(fragment?.activity)

/** A stored list; empty when none is stored. */
@JvmName("readList")
fun <T> SharedPreferences.readObject(key: String, type: TypeToken<List<T>>): List<T> = getString(key, null).fromJson(type) ?: emptyList()

/** The object [json] holds, or null. */
fun <T> fromJson(json: String?, type: TypeToken<T>): T? = json.fromJson(type)
