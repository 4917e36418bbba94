package com.dorderio.core.fragment

import android.graphics.drawable.Drawable

/** A row of an options list: a title (text or resource) and an icon (drawable or resource). */
interface OptionItem {
    val icon: Drawable? get() = null
    val iconResId: Int? get() = null
    val title: String? get() = null
    val titleResId: Int? get() = null
    val contentDescription: String? get() = null
}
