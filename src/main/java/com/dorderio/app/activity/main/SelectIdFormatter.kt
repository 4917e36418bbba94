/*
 * Quotes an element ID for a script list; for example, abc becomes 'abc'.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement

object SelectIdFormatter : Function1<EditorElement, CharSequence> {
    override fun invoke(it: EditorElement) = "'${it.id}'"
}
