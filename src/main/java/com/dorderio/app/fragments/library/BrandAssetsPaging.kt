package com.dorderio.app.fragments.library

import android.os.Bundle
import android.view.View
import com.dorderio.app.Screen
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.base.Pager
import com.dorderio.core.base.ScreenType
import com.dorderio.core.base.set as putStringPref
import com.dorderio.core.fragment.PagerScreenFragment
import com.dorderio.core.util.SearchListener

// The pager and search helpers of the brand assets hub (BrandAssets): its tabs, the search it
// passes to its pages, and the search query kept across recreation.

/** A screen's name as its tab's test key uses it */
val Screen.type: String get() = name.lowercase()

/** Adds a page titled [titleId] whose tab carries the test key [key] */
fun Pager.addPage(page: ScreenType, titleId: Int, key: String?) = addPage(page, titleId, tag = key)

fun PagerScreenFragment.contentView(): View = requireView()

/** Whether all tabs fit the width (three or fewer) */
fun PagerScreenFragment.useFixedTabs(): Boolean = isFixedTabs()

/** Takes the search query from the saved state, else from the arguments */
fun SearchListener.restoreSearch(args: Bundle?, state: Bundle?) {
    (state ?: args)?.getString("search_query")?.let { searchQuery = it }
}

fun SearchListener.saveSearch(outState: Bundle) = outState.putString("search_query", searchQuery)

/**
 * Searches the pager's pages that can search for [query]; true when one took it. Pages not built
 * now read it later as their screen's last search.
 */
fun <P> P.searchPager(query: String): Boolean where P : Pager, P : SearchListener {
    searchQuery = query
    pages.forEach { putStringPref(userPrefs(), "prefsKeyLastSearchFor_${it.name}", query) }
    var searched = false
    for (i in 0 until screenFragments.size())
        (screenFragments.valueAt(i) as? SearchListener)?.let { it.onQueryTextSubmit(query); searched = true }
    return searched
}
