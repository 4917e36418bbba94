/*
 * Provides a single shared mutable property reference to a TemplatePlaceholder's pendingResize
 * flag, accessed by casting an untyped receiver.
 */
package com.dorderio.app.activity

import com.dorderio.app.model.TemplatePlaceholder
import kotlin.jvm.internal.MutablePropertyReference1Impl

internal class PendingResizeProperty: MutablePropertyReference1Impl(TemplatePlaceholder::class.java, "pendingResize", "getPendingResize()Z", 0) {
    companion object {
        val instance = PendingResizeProperty()
    }

    override fun get(receiver: Any?): Any? {
        return (receiver as TemplatePlaceholder).pendingResize
    }

    /**
     * A null or non-Boolean value fails the cast and throws.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as TemplatePlaceholder).pendingResize = value as Boolean
    }
}
