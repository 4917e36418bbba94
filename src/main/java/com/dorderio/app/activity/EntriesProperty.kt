/*
 * Provides a single shared mutable property reference to a TemplatePlaceholderGroup's entries
 * list, reading and writing it by casting an untyped receiver.
 */
package com.dorderio.app.activity

import com.dorderio.app.model.TemplatePlaceholder
import com.dorderio.app.model.TemplatePlaceholderGroup
import kotlin.jvm.internal.MutablePropertyReference1Impl

internal class EntriesProperty: MutablePropertyReference1Impl(TemplatePlaceholderGroup::class.java, "entries", "getEntries()Ljava/util/List;", 0) {
    companion object {
        val instance = EntriesProperty()
    }

    override fun get(receiver: Any?): Any? {
        return (receiver as TemplatePlaceholderGroup).entries
    }

    /**
     * A value that is not a List fails the cast, but the list's elements are not type-checked
     * here.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as TemplatePlaceholderGroup).entries = value as List<TemplatePlaceholder>
    }
}
