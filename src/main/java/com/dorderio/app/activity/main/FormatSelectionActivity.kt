package com.dorderio.app.activity.main

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.activity.ComponentActivity
import com.dorderio.app.model.Event
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.utilities.getCustomFormats
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.menus.R
import com.google.android.material.button.MaterialButtonToggleGroup

/** What Hilt generates for FormatSelectionActivity: the component injects the activity (nothing is injected). */
interface FormatSelectionActivityComponent {
    fun inject(activity: FormatSelectionActivity)
}

/**
 * A blank design of a custom size: the user gives the unit, width and height (or picks a common
 * paper size) and the design is created and opened in the editor; with "argAddFormat" the size is
 * named and saved as one of the user's own sizes instead. The user's own sizes are listed below;
 * choosing one creates a design of that size.
 */
class FormatSelectionActivity : Hilt_FormatSelectionActivity<LayoutFormat>(), FormatCreator, CustomFormatSelection {
    override val contextActivity: ComponentActivity get() = this
    override val hostActivity: ToolbarActivity get() = this
    override var retryClicked = false

    private val addsFormat: Boolean get() = intent.getBooleanExtra("argAddFormat", false)

    override val createButton: View? get() = findViewById(R.id.bCreate)
    override val unitRadioGroup: MaterialButtonToggleGroup? get() = findViewById(R.id.rgUnit)
    override val widthEditText: EditText? get() = findViewById(R.id.etWidth)
    override val heightEditText: EditText? get() = findViewById(R.id.etHeight)
    override val nameEditText: EditText? get() = if (addsFormat) findViewById(R.id.etFormatName) else null
    override val standardSizeEditText: EditText? get() = findViewById(R.id.etStandardSize)

    override fun getLayoutResId(): Int = R.layout.activity_format_selection

    override fun onCreate(savedInstanceState: Bundle?) {
        super<Hilt_FormatSelectionActivity>.onCreate(savedInstanceState)
        findViewById<View>(R.id.tilFormatName).visibility = if (addsFormat) View.VISIBLE else View.GONE
        super<FormatCreator>.onCreate(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super<Hilt_FormatSelectionActivity>.onSaveInstanceState(outState)
        super<FormatCreator>.onSaveInstanceState(outState)
    }

    override fun onEventMainThread(event: Event) = super<CustomFormatSelection>.onEventMainThread(event)

    override fun cacheItems(): List<LayoutFormat> = getCustomFormats()

    override fun getItemLayoutResId(viewType: Int): Int = R.layout.item_format_leaf

    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<LayoutFormat> = object : RecyclerViewHolder<LayoutFormat>(this, v) {
        override fun bind(position: Int, item: LayoutFormat) {
            v.findViewById<TextView>(R.id.tvName).text = "${item.name} (${item.sizeLabel})"
        }
    }

    override fun onItemClick(v: View, dataPosition: Int) {
        Event("cmdFormatSelected", id = hashCode(), format = items[dataPosition]).post()
    }
}
