package com.dorderio.app.fragments.editor

/** What a restricted (brand-locked) element lets the user choose from; RestrictedPicker's index argument is its ordinal. */
@Suppress("EnumEntryName")
enum class RestrictedContentType {
    text, image, video, color
}
