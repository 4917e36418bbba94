package com.dorderio.app.activity.main

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.dorderio.app.fragments.Colors
import com.dorderio.app.fragments.editor.ColorsType
import com.dorderio.app.utilities.addRecentColor
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.menus.R

/**
 * Picks a colour: type its hex code, or tap one of the recent or default colours (the [Colors]
 * lists, which get this activity's extras). The colour is returned as RESULT_OK with the Int
 * extra "item"; the "item" extra it is started with is the colour shown first.
 * "argShowBrandKitAndAddToRecent" (default true) adds a picked colour to the recent colours.
 */
class ColorPickerActivity : ToolbarActivity() {
    lateinit var hexField: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.colors)

        val content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        hexField = EditText(this).apply {
            id = R.id.etName
            hint = "#RRGGBB"
            setSingleLine()
            imeOptions = EditorInfo.IME_ACTION_DONE
            if (intent.hasExtra("item"))
                setText(hex(intent.getIntExtra("item", Color.BLACK)))
            setOnEditorActionListener { _, _, _ -> pickHex(text.toString()); true }
        }
        content.addView(hexField)

        ColorsType.values().filter { it == ColorsType.RECENT || it == ColorsType.DEFAULT }.forEach { type ->
            content.addView(TextView(this).apply { setText(if (type == ColorsType.RECENT) R.string.recent else R.string.colors) })
            val container = FrameLayout(this).apply { id = type.ordinal + 1 }
            content.addView(container)
            if (savedInstanceState == null)
                supportFragmentManager.beginTransaction()
                    .replace(container.id, Colors().apply { arguments = Bundle(intent.extras ?: Bundle()).apply { putInt("index", type.ordinal) } })
                    .commitNow()
        }

        findViewById<FrameLayout>(R.id.container)?.addView(content) ?: setContentView(content)
    }

    /**
     * Returns the colour of a typed hex code ("#RRGGBB", "RRGGBB" or "#AARRGGBB"); a code that is
     * no colour is shown as an error in the field and nothing is returned.
     */
    fun pickHex(text: String): Boolean {
        val color = parseHex(text)
        if (color == null) {
            hexField.error = getString(R.string.error)
            return false
        }
        if (intent.getBooleanExtra("argShowBrandKitAndAddToRecent", true))
            addRecentColor(color)
        setResult(Activity.RESULT_OK, Intent().putExtra("item", color))
        finish()
        return true
    }

    companion object {
        fun parseHex(text: String): Int? {
            val code = text.trim().removePrefix("#")
            if (code.length != 6 && code.length != 8 || code.any { Character.digit(it, 16) < 0 }) return null
            return Color.parseColor("#$code")
        }

        fun hex(color: Int) = String.format("#%06X", 0xFFFFFF and color)
    }
}
