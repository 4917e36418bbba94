package com.dorderio.app.model

import com.dorderio.app.utilities.isSignedIn

/**
 * The template collections; saved by ordinal. [condition] tells whether the collection is
 * offered to the current user.
 */
enum class TemplateCollection(private val check: () -> Boolean) {
    PRINTABLES({ true }),
    SOCIAL_MEDIA({ true }),
    AUTOMATED({ isSignedIn() });

    fun condition(): () -> Boolean = check
}
