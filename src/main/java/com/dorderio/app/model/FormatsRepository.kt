package com.dorderio.app.model

/** A category of the format picker ("CUSTOM_FORMATS" holds the user's own sizes) */
class LayoutFormatGroup(val id: String, var title: String = "", var formats: List<LayoutFormat> = emptyList())

/** The format categories of the format picker, as last loaded or changed */
class FormatsRepository {
    @Volatile
    private var groups: List<LayoutFormatGroup>? = null

    val isLoaded: Boolean get() = groups != null

    fun getFormatGroups(): List<LayoutFormatGroup> = groups ?: emptyList()

    fun updateFormatGroups(groups: List<LayoutFormatGroup>) {
        this.groups = groups.toList()
    }
}
