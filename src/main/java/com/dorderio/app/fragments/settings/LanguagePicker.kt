/*
 * Lists the supported languages, each named in its own locale, and posts the tapped one on the
 * EventBus before closing. The list shows at once from the stored pref, or English alone while the
 * pref is empty. Only in that empty case are the codes fetched as a JSON array, stored, and loaded
 * into the live adapter. The adapter field is cleared when the view goes, so a fetch that ends
 * later changes nothing on screen.
 */
package com.dorderio.app.fragments.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import com.dorderio.app.model.Event
import com.dorderio.app.model.Language
import com.dorderio.app.network.FirestarterK
import com.dorderio.core.base.loadStringSet
import com.dorderio.core.base.prefs
import com.dorderio.core.base.putSet
import com.dorderio.core.fragment.DialogScreenFragment
import de.greenrobot.event.EventBus
import org.json.JSONArray
import java.util.Locale

/**
 * Picks a language (DialogScreen.LANGUAGE_PICKER): the supported languages (pref
 * prefsKeySupportedLanguages, fetched from config/languages.json when not known yet), each named
 * in its own language. The pick is posted as "cmdLanguageSelected" with the Language.
 */
class LanguagePicker : DialogScreenFragment() {

    private var adapter: ArrayAdapter<Language>? = null

    /** The supported languages by name; English alone until the list is known. */
    val languages: List<Language>
        get() = prefs().loadStringSet("prefsKeySupportedLanguages").ifEmpty { setOf("en") }
            .map { code ->
                val locale = Locale.forLanguageTag(code)
                // For the code "fr" the French locale names itself "français", and
                // replaceFirstChar uses that locale's rules to give "Français"; labels then sort
                // by these names.
                Language(code, locale.getDisplayName(locale).replaceFirstChar { it.titlecase(locale) })
            }
            .sortedBy { it.label }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val items = ArrayAdapter(inflater.context, android.R.layout.simple_list_item_1, languages.toMutableList())
        adapter = items
        if (prefs().loadStringSet("prefsKeySupportedLanguages").isEmpty())
            FirestarterK<JSONArray>(context, "config/languages.json", env = "https://static.cdn.example/assets/") {
                // optString gives "" for entries that are not strings, and these are dropped; a
                // null result leaves codes null, so nothing is stored.
                val codes = it.result?.let { array -> (0 until array.length()).map(array::optString).filter(String::isNotEmpty) }
                if (!codes.isNullOrEmpty()) {
                    prefs().putSet("prefsKeySupportedLanguages", codes.toSet())
                    // The refill reads the pref just written, so the new list is sorted too; after
                    // onDestroyView the adapter is null and the refill is skipped.
                    adapter?.run { clear(); addAll(languages) }
                }
            }
        return ListView(inflater.context).apply {
            adapter = items
            setOnItemClickListener { _, _, position, _ ->
                EventBus.getDefault().post(Event("cmdLanguageSelected", data = items.getItem(position)))
                dismissAllowingStateLoss()
            }
        }
    }

    override fun onDestroyView() {
        adapter = null
        super.onDestroyView()
    }
}
