package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.LayerType
import com.dorderio.core.fragment.RecyclerFragment

/**
 * The editor's layer list: the design's elements (DesignEditorActivity.elements, as the page reported
 * them); a tap selects the element in the page. [layerType] says whether all or only selectable ones show.
 */
class Layers : RecyclerFragment<EditorElement>() {
    var layerType = LayerType.ALL

    override val layoutId: Int get() = com.dorderio.menus.R.layout.fragment_static_list
    override fun canRefresh() = false
    override val doInitialRefreshFromNetwork: Boolean get() = false
    private val editor get() = activity as? com.dorderio.app.activity.main.DesignEditorActivity

    override fun onCreateView(savedInstanceState: android.os.Bundle?) {
        setUpRecycler(savedInstanceState)
        editor?.let { setItems(ArrayList(it.elements.filter { e -> layerType == LayerType.ALL || e.type.isSelectable })) }
    }

    override fun getItemLayout(position: Int) = com.dorderio.menus.R.layout.item_text_option

    override fun onCreateViewHolder(v: android.view.View, viewType: Int): com.dorderio.core.base.recycler.RecyclerViewHolder<EditorElement> = LayerViewHolder(v)

    override fun onItemClick(v: android.view.View, position: Int) {
        recyclerItems.getOrNull(position)?.let { editor?.selectElement(it.id) }
    }

    /** A layer's row: the element's text, else its type. */
    inner class LayerViewHolder(view: android.view.View) : ViewHolder(view, true) {
        private val label: android.widget.TextView = view.findViewById(com.dorderio.menus.R.id.tvLabel)
        override fun bind(position: Int, item: EditorElement) {
            label.text = item.text?.takeIf { it.isNotEmpty() } ?: item.type.name
        }
    }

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
