package com.dorderio.app.activity.main

import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import com.dorderio.app.model.Event
import com.dorderio.app.model.LayoutFormat
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.menus.R
import com.google.android.material.button.MaterialButtonToggleGroup

/** What Hilt generates for FormatSelectionActivity: the component injects the activity (nothing is injected). */
interface FormatSelectionActivityComponent {
    fun inject(activity: FormatSelectionActivity)
}

/**
 * A blank design of a custom size: the user types a width and a height and picks a unit (or a common
 * paper size); Create (FormatCreator) checks them and posts cmdFormatSelected for this activity,
 * which creates the design on the server and opens the editor (CustomFormatSelection), then finishes.
 */
class FormatSelectionActivity : Hilt_FormatSelectionActivity<LayoutFormat>(), FormatCreator, CustomFormatSelection {

    override val contextActivity: ComponentActivity get() = this
    override val hostActivity: ToolbarActivity get() = this
    override var retryClicked = false

    override var createButton: View? = null
    override var unitRadioGroup: MaterialButtonToggleGroup? = null
    override var widthEditText: EditText? = null
    override var heightEditText: EditText? = null
    override val nameEditText: EditText? get() = null
    override var standardSizeEditText: EditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super<Hilt_FormatSelectionActivity>.onCreate(savedInstanceState)
        setTitle(R.string.create_new)
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val padding = (16 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
        }
        standardSizeEditText = EditText(this).apply { isFocusable = false; hint = getString(R.string.select_common_paper_size) }
        unitRadioGroup = MaterialButtonToggleGroup(this).apply { id = R.id.rgUnit }
        widthEditText = EditText(this).apply { id = R.id.etWidth; inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL }
        heightEditText = EditText(this).apply { id = R.id.etHeight; inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL }
        createButton = Button(this).apply { id = R.id.bCreate; setText(R.string.create_new) }
        listOf(standardSizeEditText, unitRadioGroup, widthEditText, heightEditText, createButton).forEach { form.addView(it) }
        (findViewById<View>(R.id.srl)?.parent as? LinearLayout)?.addView(form, 0)
            ?: (findViewById<View>(R.id.container) as? android.view.ViewGroup)?.addView(form)
        super<FormatCreator>.onCreate(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super<Hilt_FormatSelectionActivity>.onSaveInstanceState(outState)
        super<FormatCreator>.onSaveInstanceState(outState)
    }

    override fun onEventMainThread(event: Event) {
        super<CustomFormatSelection>.onEventMainThread(event)
    }
}
