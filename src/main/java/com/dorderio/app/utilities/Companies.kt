/*
 * Server company data goes into Cache.companies, and the launcher's company shortcuts are then
 * rebuilt from that cache. The user's custom formats are stored as one JSON list in the user
 * preferences. Saving replaces the whole stored list, and reading yields an empty list when
 * nothing is stored.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Cache
import com.dorderio.app.model.LayoutFormat
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONArray

/** Keeps the companies the server reported (a JSON array of {id, name, ...}). */
fun parseCompanies(companies: JSONArray) {
    // Array entries that are not objects are skipped. A missing id becomes 0 and a missing name
    // becomes an empty string.
    Cache.companies = (0 until companies.length()).mapNotNull { companies.optJSONObject(it) }
        .map { Cache.Company(it.optLong("id"), it.optString("name"), it) }
        .toMutableList()
    // When there is no app context, the cache is still updated but the shortcuts are not
    // refreshed.
    com.dorderio.core.base.appContext?.let { updateCompanyShortcuts(it) }
}

/**
 * The launcher's shortcuts to the user's companies ("company_<id>"), while they belong to more than one:
 * each reopens the app in its company (AppReopenActivity with argCompanyId).
 */
fun updateCompanyShortcuts(context: android.content.Context) {
    // With zero or one company this list is empty, so every "company_" shortcut is removed and
    // none is added. Companies 3 and 7 give the ids company_3 and company_7.
    val companies = Cache.companies.orEmpty().takeIf { it.size > 1 }.orEmpty()
    val ids = companies.map { "company_${it.id}" }
    // Only "company_" shortcuts that are no longer in the list are removed; shortcuts with other
    // ids stay.
    androidx.core.content.pm.ShortcutManagerCompat.removeDynamicShortcuts(context,
        androidx.core.content.pm.ShortcutManagerCompat.getDynamicShortcuts(context).map { it.id }.filter { it.startsWith("company_") && it !in ids })
    // A company with an empty name is labelled with its id, so company 7 shows as "7".
    androidx.core.content.pm.ShortcutManagerCompat.addDynamicShortcuts(context, companies.map { company ->
        androidx.core.content.pm.ShortcutInfoCompat.Builder(context, "company_${company.id}")
            .setIcon(androidx.core.graphics.drawable.IconCompat.createWithResource(context, com.dorderio.menus.R.drawable.ic_business_center_24dp))
            .setShortLabel(company.name.ifEmpty { "${company.id}" }).setLongLabel(company.name.ifEmpty { "${company.id}" })
            .setIntent(android.content.Intent(context, com.dorderio.app.activity.AppReopenActivity::class.java)
                .setAction(android.content.Intent.ACTION_VIEW).putExtra("argCompanyId", company.id.toInt()))
            .build()
    })
}

/** The formats the user created, newest first. */
fun getCustomFormats(): MutableList<LayoutFormat> =
    userPrefs.getString("userPrefsKeyCustomFormatsJson", null)
        ?.let { Gson().fromJson<MutableList<LayoutFormat>>(it, object : TypeToken<MutableList<LayoutFormat>>() {}.type) }
        ?: mutableListOf()

/**
 * The stored JSON is replaced as a whole, so callers pass the complete list, not only the changes.
 */
fun saveCustomFormats(formats: List<LayoutFormat>) {
    userPrefs.edit().putString("userPrefsKeyCustomFormatsJson", Gson().toJson(formats)).apply()
}

/**
 * This is the same as saveCustomFormats.
 */
fun setCustomFormats(formats: List<LayoutFormat>) = saveCustomFormats(formats)
