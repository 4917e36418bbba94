package com.dorderio.app.utilities

import com.dorderio.app.model.Cache
import com.dorderio.app.model.LayoutFormat
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONArray

/** Keeps the companies the server reported (a JSON array of {id, name, ...}). */
fun parseCompanies(companies: JSONArray) {
    Cache.companies = (0 until companies.length()).mapNotNull { companies.optJSONObject(it) }
        .map { Cache.Company(it.optLong("id"), it.optString("name"), it) }
        .toMutableList()
}

/** The formats the user created, newest first. */
fun getCustomFormats(): MutableList<LayoutFormat> =
    userPrefs.getString("userPrefsKeyCustomFormatsJson", null)
        ?.let { Gson().fromJson<MutableList<LayoutFormat>>(it, object : TypeToken<MutableList<LayoutFormat>>() {}.type) }
        ?: mutableListOf()

fun saveCustomFormats(formats: List<LayoutFormat>) {
    userPrefs.edit().putString("userPrefsKeyCustomFormatsJson", Gson().toJson(formats)).apply()
}

fun setCustomFormats(formats: List<LayoutFormat>) = saveCustomFormats(formats)
