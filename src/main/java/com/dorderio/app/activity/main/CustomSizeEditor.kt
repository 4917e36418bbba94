package com.dorderio.app.activity.main

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.SizeRepository
import com.dorderio.menus.R
import com.google.android.material.button.MaterialButtonToggleGroup

/**
 * The custom size row of a format list (resize in the editor): a width, a height and a unit. Create
 * checks the size against the unit's bounds and posts cmdFormatSelected with a custom format (id 0).
 */
interface CustomSizeEditor {
    val createButton: View?
    val unitToggle: MaterialButtonToggleGroup?
    val widthField: EditText?
    val heightField: EditText?
    val paddingField: EditText?
    val bleedField: EditText?
    val hidePaddingField: Boolean
    val activity: Activity?
    val fragment: Fragment

    /** Fills the unit toggle with the known units (restoring the one in [savedState]) and wires Create. */
    fun initCustomSize(savedState: Bundle?) {
        if (Cache.units.isEmpty()) Cache.units += SizeRepository().units
        val toggle = unitToggle
        if (toggle != null && toggle.childCount == 0) {
            val saved = savedState?.getString("UNIT")
            Cache.units.forEachIndexed { i, unit ->
                val button = Button(toggle.context).apply { id = View.generateViewId(); text = unit.name }
                toggle.addView(button)
                if (unit.name == saved || (saved == null && i == 0)) toggle.check(button.id)
            }
        }
        paddingField?.visibility = if (hidePaddingField) View.GONE else View.VISIBLE
        createButton?.setOnClickListener { createCustomSize() }
    }

    /** Checks the fields; a valid size is posted as the selected format. */
    fun createCustomSize() {
        val toggle = unitToggle
        val unit = toggle?.let { g -> Cache.units.getOrNull(g.indexOfChild(g.findViewById(g.checkedButtonId))) }
        val width = widthField?.text?.toString()?.trim()?.toDoubleOrNull()
        val height = heightField?.text?.toString()?.trim()?.toDoubleOrNull()
        val context = fragment.context ?: return
        widthField?.error = null
        heightField?.error = null
        var valid = true
        if (width == null || (unit != null && (width < unit.minWidth || width > unit.maxWidth))) {
            widthField?.error = context.getString(R.string.invalid_unit)
            valid = false
        }
        if (height == null || (unit != null && (height < unit.minHeight || height > unit.maxHeight))) {
            heightField?.error = context.getString(R.string.invalid_unit)
            valid = false
        }
        if (!valid || width == null || height == null) return
        val format = LayoutFormat().apply {
            this.width = width.toFloat()
            this.height = height.toFloat()
            this.unit = unit?.name ?: "px"
            custom = true
        }
        Event("cmdFormatSelected", id = activity?.hashCode() ?: 0, data = format).send(0L)
    }
}
