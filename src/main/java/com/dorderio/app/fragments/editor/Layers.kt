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

// The list helpers of the editor's pickers (RestrictedPicker).

val RecyclerFragment<*>.rv: androidx.recyclerview.widget.RecyclerView get() = recyclerView

/** The screen size in pixels. */
val RecyclerFragment<*>.displaySize: android.graphics.Point get() = windowSize

val RecyclerFragment<*>.wideScreen: Boolean get() = resources.configuration.smallestScreenWidthDp >= 600
val RecyclerFragment<*>.extraWideScreen: Boolean get() = resources.configuration.smallestScreenWidthDp >= 720
val RecyclerFragment<*>.inPortait: Boolean get() = resources.configuration.orientation != android.content.res.Configuration.ORIENTATION_LANDSCAPE

/** Whether the list shows its [RecyclerFragment.thumbnails] as rows. */
val RecyclerFragment<String>.showThumbs: Boolean get() = thumbnails.isNotEmpty()

fun RecyclerFragment<String>.displayThumbs() = setItems(thumbnails)
