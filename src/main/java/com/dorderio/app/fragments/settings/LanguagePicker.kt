package com.dorderio.app.fragments.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import com.dorderio.app.model.Event
import com.dorderio.app.model.Language
import com.dorderio.core.base.loadStringSet
import com.dorderio.core.base.prefs
import com.dorderio.core.fragment.DialogScreenFragment
import de.greenrobot.event.EventBus
import java.util.Locale

/**
 * Picks a language (DialogScreen.LANGUAGE_PICKER): the supported languages (pref
 * prefsKeySupportedLanguages, from config/languages.json; English when none are known yet), each
 * named in its own language. The pick is posted as "cmdLanguageSelected" with the Language.
 */
class LanguagePicker : DialogScreenFragment() {

    val languages: List<Language>
        get() = prefs().loadStringSet("prefsKeySupportedLanguages").ifEmpty { setOf("en") }
            .map { code ->
                val locale = Locale.forLanguageTag(code)
                Language(code, locale.getDisplayName(locale).replaceFirstChar { it.titlecase(locale) })
            }
            .sortedBy { it.label }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val items = languages
        return ListView(inflater.context).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, items)
            setOnItemClickListener { _, _, position, _ ->
                EventBus.getDefault().post(Event("cmdLanguageSelected", data = items[position]))
                dismissAllowingStateLoss()
            }
        }
    }
}
