/*
 * For a given element, redraws its row in the outer layers list and posts an immediate
 * cmdReloadLayer event that refreshes the hierarchy.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.Event

private class ReloadParentGroupLayer(private val outer: ReloadEachParentGroup) : (EditorElement) -> Unit {
    override fun invoke(it: EditorElement) {
        outer.layers.notifyItemChanged(outer.layers.items.indexOf(it))
        Event("cmdReloadLayer", it.id, refreshHierarchy = true).post(0L)
    }
}
