/*
 * Shows the format groups from Cache as a list of group rows and format rows, plus a custom-size
 * row and a unit filter row, on top of FormatOrder. The custom-size holder copies what the user
 * types and the unit they pick into the width, height and unit properties. onSaveInstanceState
 * writes those properties into the bundle under WIDTH, HEIGHT and UNIT. onCreate keeps the
 * restored bundle so that a custom-size holder created later can refill its fields. Tapping a
 * format sends a selection event, and tapping a group toggles its selection.
 */
package com.dorderio.app.fragments.editor

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.CustomSizeEditor
import com.dorderio.app.fragments.create.FormatOrder
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.test.resize
import com.dorderio.core.util.onTextChanged
import com.dorderio.core.util.parseDouble
import com.dorderio.menus.R
import com.google.android.material.button.MaterialButtonToggleGroup
import formats.FormatGroup
import com.dorderio.app.model.LayoutFormat
import com.dorderio.core.base.resString as string

class FormatSelection : FormatOrder() {

    /**
     * Restored bundle read by CustomSizeViewHolder when it is built; it is set in onCreate and
     * cleared once state is saved again.
     */
    var savedState: Bundle? = null
    var width: Double? = null
    var height: Double? = null
    var unit: String? = null

    override val screen = Screen.FORMAT_SELECTION

    @Suppress("RemoveRedundantQualifierName")
    override fun createHolder(v: View, viewType: Int) =
        if (viewType == -1) CustomSizeViewHolder(v) else super.createHolder(v, viewType)

    /**
     * Custom-size editor row whose views are looked up by id; any view that is missing or of the
     * wrong type is null, and each step below skips it.
     */
    inner class CustomSizeViewHolder(
        v: View
    ) : ViewHolder(v), CustomSizeEditor {

        override val createButton: View? = v.findViewById<View>(R.id.bCreate)
        override val unitToggle: MaterialButtonToggleGroup? = v.findViewById<View>(R.id.rgUnit) as? MaterialButtonToggleGroup
        override val widthField: EditText? = v.findViewById<View>(R.id.etWidth) as? EditText
        override val heightField: EditText? = v.findViewById<View>(R.id.etHeight) as? EditText

        // This editor supplies no padding or bleed fields.
        override val paddingField: EditText? get() = null
        override val bleedField: EditText? get() = null
        override val hidePaddingField: Boolean get() = false
        override val activity: Activity? get() = lifecycleActivity
        override val fragment: Fragment get() = this@FormatSelection

        init {
            initCustomSize(savedState)

            resize.textField.width.set(widthField)
            resize.textField.height.set(heightField)
            resize.dropDown.unit.set(unitToggle)
            resize.button.resize.set(createButton)

            // A value is restored only when the key exists; otherwise the field is given null
            // text.
            widthField?.setText(savedState?.takeIf { it.containsKey("WIDTH") }?.getDouble("WIDTH")?.toString())
            heightField?.setText(savedState?.takeIf { it.containsKey("HEIGHT") }?.getDouble("HEIGHT")?.toString())

            // Keeps width in step with the field on every edit so that onSaveInstanceState can
            // store it.
            widthField?.onTextChanged { s, _, _, _ ->
                width = s.toString().parseDouble()
            }

            heightField?.onTextChanged { s, _, _, _ ->
                height = s.toString().parseDouble()
            }

            // The checked button's position in the group is the index of the unit
            unitToggle?.addOnButtonCheckedListener { group, checkedId, isChecked ->
                if (isChecked)
                    // For example, checking the third button gives index 2 and stores
                    // Cache.units[2].name; an index past the list's end stores null.
                    unit = Cache.units.getOrNull(group.indexOfChild(group.findViewById<View>(checkedId)))?.name
            }
        }
    }

    /**
     * -2 is the filter row (see filterViewType) and 1 is a group row; every other type uses the
     * format layout.
     */
    override fun getItemLayout(viewType: Int) = when (viewType) {
        -1 -> R.layout.item_custom_resize
        -2 -> R.layout.item_unit_filter
        1 -> R.layout.item_format_root
        else -> R.layout.item_format_leaf
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        savedState = savedInstanceState
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // After a save the older restored bundle is no longer used to refill fields.
        savedState = null

        // A null value removes the key so that a stale entry is not restored.
        width?.let {
            outState.putDouble("WIDTH", it)
        } ?: outState.remove("WIDTH")

        height?.let {
            outState.putDouble("HEIGHT", it)
        } ?: outState.remove("HEIGHT")

        unit?.let {
            outState.putString("UNIT", it)
        } ?: outState.remove("UNIT")
    }

    override val filterViewType get() = -2

    override fun loadItems() = Cache.groups.map { g ->
        FormatGroup().apply {
            title = g.name
            // Uses the string resource when its id is non-zero, and the plain description
            // otherwise.
            subtitle = g.descriptionRes.takeIf { it != 0 }?.string ?: g.description
            items = g.formats.map { f ->
                LayoutFormat().apply {
                    title = f.label ?: f.name
                    subtitle = f.description()
                    height = f.size.height
                    width = f.size.width
                    produceEps = f.produceEps
                    // A format without a label shows its name and is marked noLimit.
                    noLimit = f.label == null
                }
            }
        }
    }.processItems(false)

    /**
     * Span count is 0 at the root level and 1 otherwise.
     */
    override fun getSpanCount() = (if (isRootLevel()) 0 else 1)

    override fun onItemClick(v: View, index: Int) {
        val item = items[index]

        if (item is LayoutFormat)
            // The event id is the activity's hash code, or 0 when no activity is attached.
            Event("cmdFormatSelected", id = lifecycleActivity?.hashCode() ?: 0, data = item).send(0L)
        else {
            // Tapping the group that is already selected deselects it.
            if (selectedIndex == index)
                deselectItem(index)
            else
                selectItem(index)
        }
    }

    /**
     * Long clicks are ignored.
     */
    override fun onItemLongClick(v: View, index: Int) {}

}
