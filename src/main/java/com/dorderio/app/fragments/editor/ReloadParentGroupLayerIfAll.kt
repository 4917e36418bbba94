/*
 * Like ReloadParentGroupLayer, this redraws the element's row. It posts the cmdReloadLayer event
 * only when the outer layers' type is LayerType.ALL and the element's type is not selectable.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.Event
import com.dorderio.app.model.LayerType

private class ReloadParentGroupLayerIfAll(private val outer: ReloadEachParentGroup) : (EditorElement) -> Unit {
    override fun invoke(it: EditorElement) {
        outer.layers.notifyItemChanged(outer.layers.items.indexOf(it))

        if (Layers.getLayerType(outer.layers) == LayerType.ALL && !it.type.isSelectable)
            Event("cmdReloadLayer", it.id, refreshHierarchy = true).post(0L)
    }
}
