package com.dorderio.app.fragments.create

import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.FormatCreator
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.menus.R
import com.google.android.material.button.MaterialButtonToggleGroup

/**
 * "Add your own format", a page of the format picker (Create): the user names a size (unit,
 * width and height, or a common paper size) and it is saved as one of their own formats, pinned
 * at the top of a "Custom" category.
 */
class CustomFormat : ScreenFragment(), FormatCreator {
    override val screen get() = Screen.BLANK
    override val layoutId: Int get() = R.layout.activity_format_selection

    override val fragment: Fragment get() = this
    override val contextActivity: ComponentActivity? get() = activity

    override val createButton: View? get() = view?.findViewById(R.id.bCreate)
    override val unitRadioGroup: MaterialButtonToggleGroup? get() = view?.findViewById(R.id.rgUnit)
    override val widthEditText: EditText? get() = view?.findViewById(R.id.etWidth)
    override val heightEditText: EditText? get() = view?.findViewById(R.id.etHeight)
    override val nameEditText: EditText? get() = view?.findViewById(R.id.etFormatName)
    override val standardSizeEditText: EditText? get() = view?.findViewById(R.id.etStandardSize)

    override fun onCreate(savedInstanceState: Bundle?) = super<ScreenFragment>.onCreate(savedInstanceState)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super<ScreenFragment>.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.rv).visibility = View.GONE
        super<FormatCreator>.onCreate(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super<ScreenFragment>.onSaveInstanceState(outState)
        super<FormatCreator>.onSaveInstanceState(outState)
    }
}
