package com.dorderio.app.model

import com.dorderio.app.fragments.create.fetchFormats
import com.dorderio.app.utilities.UtilsKt
import formats.Format

/** A category of the format picker ("CUSTOM_FORMATS" holds the user's own sizes) */
class LayoutFormatGroup(val id: String, var title: String = "", var formats: List<LayoutFormat> = emptyList())

/** The format categories of the format picker, as last loaded or changed */
class FormatsRepository {
    @Volatile
    private var groups: List<LayoutFormatGroup>? = null

    /** Whether the formats are loaded, as categories here or as the cached catalog. */
    fun isLoaded(): Boolean = groups != null || Cache.formats.isNotEmpty()

    /** Fetches the user's format catalog (as Create does) into the cache. */
    fun fetchFormats() = UtilsKt.fetchFormats(com.dorderio.core.base.appContext, com.dorderio.app.utilities.UsageKt.companyKey(), true) { _, changed ->
        if (changed) Event("cmdNotifyFormatsChanged").send(0L)
    }

    fun getFormatGroups(): List<LayoutFormatGroup> = groups ?: emptyList()

    fun updateFormatGroups(groups: List<LayoutFormatGroup>) {
        this.groups = groups.toList()
    }

    /** The "CUSTOM_FORMATS" group as the pickers' first category (a group, not a format: a tab per size), null without one. */
    val customCategory: Format?
        get() = groups?.firstOrNull { it.id == "CUSTOM_FORMATS" }?.let { custom -> Format().apply { key = custom.id; name = custom.title; children = custom.formats } }
}
