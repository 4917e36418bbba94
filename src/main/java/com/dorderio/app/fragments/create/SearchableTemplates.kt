/*
 * Builds search suggestions for template categories and formats, and handles search view events
 * for a host screen. getSuggestionsList matches the query against categories and formats, caps the
 * row count by screen height unless showAllSuggestions is set, and places extra rows such as
 * "search in all templates" around the matches. Clicking the "more" row sets showAllSuggestions,
 * reruns the current query through the activity's Search and reopens the dropdown; collapsing the
 * menu item clears the flag again. onStart may start a voluntary network refresh, onResume fetches
 * formats in the background, and query changes are sent to analytics once typing pauses.
 */
package com.dorderio.app.fragments.create

import android.view.MenuItem
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.FormatCategory
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.isLimited
import com.dorderio.app.utilities.isPremium
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.Pager
import com.dorderio.core.base.getColor
import com.dorderio.core.base.getString
import com.dorderio.core.base.getStringByKey
import com.dorderio.core.base.postDelayed
import com.dorderio.core.base.screenInfo
import com.dorderio.core.base.toPx
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.Logger
import com.dorderio.core.util.Search
import com.dorderio.core.util.SearchCallbacks
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.view.ListView
import com.dorderio.core.view.SearchView
import com.dorderio.menus.R
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

interface SearchableTemplates: SearchCallbacks {

    companion object {
        /**
         * Suggestion row ids; CAMPAIGN and FORMAT are prefixes joined to a category or format id,
         * so these rows fall through to the default click handling.
         */
        const val SEARCH_ALL_TEMPLATES = "SEARCH_ALL_TEMPLATES"
        const val MORE_FORMATS = "MORE_FORMATS"
        const val CAMPAIGN = "CAMPAIGN"
        const val FORMAT = "FORMAT"
    }

    var searchText: String

    var showAllSuggestions: Boolean

    fun getSuggestionsList(
        query: String,
        formatCategories: List<FormatCategory>,
        extraOptions: MutableList<ListView.Item> = mutableListOf(),
        showAllFormats: Boolean = true
    ): List<Any?> =
        mutableListOf<Any?>().apply {
            // An empty query yields an empty list, and the extras are left untouched.
            if (query.isNotEmpty()) {
                // The search-all row is added when the user is not limited, or when all formats
                // are allowed, or when the user is premium.
                if (!isLimited || showAllFormats || isPremium()) {
                    val searchAllText = getString(R.string.search_s_in_all_templates, "'$query'")
                    val accentColor = getColor(null, R.color.accent)
                    extraOptions.add(ListView.Item(SEARCH_ALL_TEMPLATES, searchAllText, null, accentColor))
                }

                // Number of suggestion rows that fit in three fifths of the screen height
                var max = when {
                    showAllSuggestions -> Int.MAX_VALUE
                    hostFragment.isFullScreen || !hostFragment.isCollapsed -> {
                        val screenHeightPx = screenInfo.y
                        val sideMarginPx = toPx(ToolbarActivity.sideMargin).toInt()
                        val viewportHeightPx = screenHeightPx - sideMarginPx * 2
                        val maxHeightPx = viewportHeightPx * 3 / 5

                        // Each row counts as 48 px. Example: a 2000 px screen with a 16 px margin
                        // gives 2000 - 32 = 1968, then 1968 * 3 / 5 = 1180, then 1180 / 48 = 24
                        // rows.
                        maxHeightPx / 48
                    }
                    else -> 0
                }

                val matchingItems = mutableListOf<ListView.Item>()

                // Category rows skip the "ALL" category and match on the title only.
                formatCategories.asSequence()
                    .filter { it.id != "ALL" && it.title.matchesSearch(query) }
                    .forEach {
                        matchingItems.add(ListView.Item(CAMPAIGN + it.id, getCategoryTitle(it), null, null, false))
                    }

                // Format rows come from categories other than PRINTABLE_FORMATS that match by
                // title or by any format. Only the matching formats are listed, once for each
                // category that holds them.
                formatCategories.asSequence()
                    .filter { it.id != "PRINTABLE_FORMATS" && it.matches(query) }
                    .forEach { category ->
                        category.formats.asSequence()
                            .filter { it.matches(query) }
                            .forEach { format ->
                                matchingItems.add(
                                    ListView.Item(FORMAT + format.id, getFormatTitle(format, category), null, null, false)
                                )
                            }
                    }

                // If the budget cannot hold the extras plus at least one match, the extras go
                // first and the cap is lifted. A collapsed, non-full-screen host has a budget of
                // 0, so it always takes this path.
                if (max <= extraOptions.size + (if (matchingItems.isNotEmpty()) 1 else 0)) {
                    addAll(extraOptions)
                    max = Int.MAX_VALUE
                }

                // Example: budget 20, one extra and 30 matches gives 30 + 1 > 20. "More" is
                // prepended to the extras, making 2, so 18 matches are shown and the 2 extras
                // follow: 20 rows.
                if (matchingItems.size + extraOptions.size > max) {
                    // Reaching here means max is at least extras + 2 before "More" is added, so
                    // the take count below is at least 1.
                    extraOptions.add(0, ListView.Item(MORE_FORMATS, getString(R.string.more)))
                    addAll(matchingItems.take(max - extraOptions.size))
                } else
                    addAll(matchingItems)

                if (max < Int.MAX_VALUE || showAllSuggestions)
                    addAll(extraOptions)
            }
        }

    val mustRefresh: Boolean

    val hostFragment: ScreenFragment

    fun refreshFromNetwork(
        voluntaryRefresh: Boolean = !mustRefresh,
        showingSwipeRefreshIndicator: Boolean = false
    )

    fun onBackStackChanged() {
        hostFragment.activity?.setTitle(R.string.select_a_template)
    }

    fun onResume() {
        // The app-wide scope lets the fetch finish even if the fragment goes away.
        Dorderio.scope.launch(ioDispatcher) {
            Dorderio.repository.fetchFormats()
        }
    }

    fun onStart() {
        // The refresh check runs only before the host has a search view.
        if (hostFragment.searchView == null)
            hostFragment.activity?.lifecycleScope?.launch(ioDispatcher) {
                // The refresh runs only if a Pager allows it and no forced refresh is pending. In
                // addition, the formats must be loaded, or the user must be a signed-in user with
                // no stored paper unit and no cached formats.
                if ((this@SearchableTemplates !is Pager || this@SearchableTemplates.canRefresh())
                    && !mustRefresh
                    && (
                        Dorderio.formatsRepository.isLoaded()
                            || (isSignedIn && !userPrefs.contains("paper_measure_unit") && Cache.formatsCache == null)
                    )
                ) {
                    // The refresh is called on the main dispatcher after the checks are made on
                    // the IO dispatcher.
                    withContext(mainDispatcher) {
                        refreshFromNetwork(voluntaryRefresh = true)
                    }
                }
            }
    }

    /**
     * A format matches on its title, the string for nameKey, or the string found by
     * descriptionKey.
     */
    private fun LayoutFormat.matches(query: String) =
        title.matchesSearch(query) ||
            getString(nameKey).matchesSearch(query) ||
                getStringByKey(descriptionKey).matchesSearch(query)

    private fun List<LayoutFormat>.matches(query: String): Boolean =
        asSequence().any { it.matches(query) }

    /**
     * The default title is used only when the category is a LayoutFormat with an empty title.
     */
    fun getCategoryTitle(category: FormatCategory) =
        if (category !is LayoutFormat || category.title.isNotEmpty())
            category.title
        else
            category.defaultTitle

    fun getFormatTitle(format: LayoutFormat, category: FormatCategory) =
        getString(R.string.s1_s2_in_brackets, (if (format.title.isNotEmpty()) format.title else format.defaultTitle), category.title)

    fun FormatCategory.matches(query: String) =
        title.matchesSearch(query) || formats.matches(query)

    override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
        // Clearing the flag brings back the height cap for the next search.
        showAllSuggestions = false

        return super<SearchCallbacks>.onMenuItemActionCollapse(item)
    }

    override fun onQueryTextChange(newText: String): Boolean {
        searchText = newText

        postDelayed(1000) {
            // Logs only if the text is still the same, ignoring case, one second later and has
            // more than one character, so each pause in typing is logged once.
            if (searchText.equals(newText, true) && newText.length > 1) {
                // The CREATE screen and a missing screen info are both logged as "Search formats".
                val screenName = if (hostFragment.screenInfo != Screen.CREATE) hostFragment.screenInfo?.analyticsName else null
                Analytics.logEvent("Search ${screenName ?: "formats"}", mapOf("query" to newText))
            }
        }

        return super<SearchCallbacks>.onQueryTextChange(newText)
    }

    override fun onSuggestionClick(suggestion: Any): Search.Submit {
        return when (((suggestion as? ListView.Item)?.id)) {
            SEARCH_ALL_TEMPLATES -> {
                Search.Submit.QUERY_FROM_BUTTON
            }
            MORE_FORMATS -> {
                showAllSuggestions = true

                (hostFragment.activity as? Search)?.let { search ->
                    search.onQueryTextChange(search.searchText)

                    // Runs just after the search delay, so the dropdown opens once the rerun query
                    // has refreshed the suggestions.
                    postDelayed(searchDelayMs + 1) {
                        try {
                            (search.findSearchView() as? SearchView)?.autoComplete?.let { autoComplete ->
                                if (!autoComplete.isPopupShowing)
                                    autoComplete.showDropDown()
                            }
                        } catch (e: Throwable) {
                            // Cancellation is rethrown so it still reaches the caller; any other
                            // error is only logged.
                            if (e is CancellationException) throw e else Logger.warn(6, e)
                        }
                    }
                }

                Search.Submit.NOTHING
            }
            else -> super<SearchCallbacks>.onSuggestionClick(suggestion)
        }
    }

}
