package com.dorderio.app.model

/**
 * The template collections; saved by ordinal. [condition] tells whether the collection is
 * offered to the current user (automated templates need a signed-in user).
 */
enum class TemplateCollection(private val check: () -> Boolean) {
    PRINTABLES({ true }),
    SOCIAL_MEDIA({ true }),
    AUTOMATED({ Cache.userId != 0L });

    fun condition(): () -> Boolean = check
}
