package com.dorderio.app.model

/** PDF security actions. Protecting works on existing files; unlocking asks for a new one. */
enum class SecurityAction : ConvertAction {
    PROTECT,
    UNLOCK;

    fun usesExistingFiles(): Boolean = this == PROTECT
}
