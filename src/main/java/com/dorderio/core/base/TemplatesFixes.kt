package com.dorderio.core.base

// Resource helpers of the format search (SearchableTemplates).

/** The string resource named [key] (a format's name_key), or "" when there is none. */
fun getString(key: String): String = getStringByKey(key)
