package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.LayerType
import com.dorderio.core.fragment.RecyclerFragment

/** The editor's layer list: the design's elements; [layerType] says whether all or only selectable ones show. */
class Layers : RecyclerFragment<EditorElement>() {
    var layerType = LayerType.ALL

    companion object {
        fun getLayerType(layers: Layers): LayerType = layers.layerType
    }
}

/** After an element of a group changed: the rows of [layers] that show its parent groups are reloaded. */
class ReloadEachParentGroup(val layers: Layers)
