package com.dorderio.app.model

import com.dorderio.app.fragments.create.fetchFormats
import com.dorderio.app.utilities.UtilsKt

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

    /** Keeps [groups]; the "CUSTOM_FORMATS" one becomes the first category of the cached catalog, which the pickers show. */
    fun updateFormatGroups(groups: List<LayoutFormatGroup>) {
        this.groups = groups.toList()
        groups.firstOrNull { it.id == "CUSTOM_FORMATS" }?.let { custom ->
            val category = LayoutFormat().apply { key = custom.id; name = custom.title; children = custom.formats }
            synchronized(Cache.formats) { Cache.formats.removeAll { it.key == custom.id }; Cache.formats.add(0, category) }
        }
    }
}
