package com.dorderio.app.model

/** A group of layout formats as the format pickers list them (a category, or a format itself) */
interface FormatCategory {
    val title: String
    val defaultTitle: String
    val formats: List<LayoutFormat>
}
