package com.dorderio.app.fragments.create

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.FormatCreator
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.menus.R
import com.google.android.material.button.MaterialButtonToggleGroup

/**
 * The "Add your own format" page of Create (Screen.BLANK): a name, a common paper size, a unit, a
 * width and a height. Create (FormatCreator) checks them and saves the format at the top of the
 * user's custom formats (cmdAddCustomFormat).
 */
class CustomFormat : ScreenFragment(), FormatCreator {

    override val screen: Screen get() = Screen.BLANK

    override val fragment: Fragment get() = this
    override val contextActivity: ComponentActivity? get() = activity

    override var createButton: View? = null
    override var unitRadioGroup: MaterialButtonToggleGroup? = null
    override var widthEditText: EditText? = null
    override var heightEditText: EditText? = null
    override var nameEditText: EditText? = null
    override var standardSizeEditText: EditText? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val number = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        nameEditText = EditText(context).apply { id = R.id.etName; isSingleLine = true }
        standardSizeEditText = EditText(context).apply { isFocusable = false; hint = getString(R.string.select_common_paper_size) }
        unitRadioGroup = MaterialButtonToggleGroup(context).apply { id = R.id.rgUnit }
        widthEditText = EditText(context).apply { id = R.id.etWidth; inputType = number }
        heightEditText = EditText(context).apply { id = R.id.etHeight; inputType = number }
        createButton = Button(context).apply { id = R.id.bCreate; setText(R.string.create_new) }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            val padding = (16 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
            listOf(nameEditText, standardSizeEditText, unitRadioGroup, widthEditText, heightEditText, createButton).forEach { addView(it) }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super<ScreenFragment>.onViewCreated(view, savedInstanceState)
        super<FormatCreator>.onCreate(savedInstanceState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super<ScreenFragment>.onCreate(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super<ScreenFragment>.onSaveInstanceState(outState)
        if (view != null) super<FormatCreator>.onSaveInstanceState(outState)
    }
}
