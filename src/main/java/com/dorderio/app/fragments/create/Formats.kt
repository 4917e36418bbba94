package com.dorderio.app.fragments.create

import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.utilities.getPrintableFormats
import com.dorderio.core.base.ScreenType
import com.dorderio.core.fragment.PagerScreenFragment
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.jsonString
import formats.Format as Format2

/**
 * A category of the format picker (Create): a tab per format of the category ([format], given by
 * its key in the "itemKey" argument), each listing the format's templates.
 */
class Formats : PagerScreenFragment() {
    override val screen = Screen.FORMATS

    /** The category shown. */
    val format: Format2?
        get() = arguments?.getString("itemKey")?.let { key ->
            if (key == "PRINTABLE_FORMATS") getPrintableFormats()
            else com.dorderio.app.Dorderio.formatsRepository.customCategory?.takeIf { it.key == key } ?: Cache.formats.firstOrNull { it.key == key }
        }

    val formats: List<LayoutFormat> get() = format?.formats.orEmpty()

    override fun hasTabs() = true

    override fun loadPages() {
        formats.forEach { addPageWithTitle(Screen.TEMPLATES, it.label) }
    }

    override fun setUpPage(position: Int, page: ScreenType, pageFragment: ScreenFragment) {
        val args = pageFragment.arguments ?: android.os.Bundle().also { pageFragment.arguments = it }
        formats.getOrNull(position)?.let { args.putString("argLayoutFormat", jsonString(it)) }
        arguments?.let { own -> listOf("argPickTemplateFlowType", "argShowAll", "argProject", "argRestrictions").forEach { k -> own.get(k)?.let { args.putAll(android.os.Bundle(own).apply { keySet().retainAll(setOf(k)) }) } } }
    }

    /** Shows the format a suggestion ("format (category)") names. */
    override fun onSuggestionClick(suggestion: String) {
        formats.indexOfFirst { suggestion.startsWith(it.name.ifEmpty { it.label }) }.takeIf { it >= 0 }?.let { selectPageIndex(it) }
    }
}
