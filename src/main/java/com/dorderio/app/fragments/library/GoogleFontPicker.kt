package com.dorderio.app.fragments.library

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import com.dorderio.app.model.Event
import com.dorderio.app.model.FontFamily
import com.dorderio.app.utilities.Fonts
import com.dorderio.core.fragment.DialogScreenFragment
import fonts.GoogleFont

/**
 * Picks a Google font family as a dialog (for a shared kit, or a font of an imported PDF): a
 * search field over the catalog; the family tapped is sent as cmdFontSelected with its files.
 */
class GoogleFontPicker : DialogScreenFragment() {
    private var shown: List<GoogleFont> = emptyList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val list = ListView(context)
        val search = EditText(context).apply { setHint(android.R.string.search_go) }

        fun show(query: String) {
            shown = Fonts.allFonts().filter { query.isEmpty() || it.family.contains(query, true) }
            list.adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, shown.map { it.family })
        }

        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = show(s.toString())
        })
        list.setOnItemClickListener { _, _, position, _ ->
            val font = shown[position]
            Event("cmdFontSelected", FontFamily(font.family, font.files) as Any?).post()
            dismiss()
        }
        // The catalog is fetched first when no screen has loaded it yet.
        Fonts.loadFonts(context) { if (isAdded) show(search.text.toString()) }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(search)
            addView(list)
        }
    }
}
