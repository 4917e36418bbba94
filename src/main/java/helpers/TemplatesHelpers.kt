package helpers

import android.app.Activity
import android.os.Bundle
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import com.dorderio.app.model.Event
import com.dorderio.core.fragment.RecyclerFragment
import com.dorderio.core.util.Search
import com.dorderio.core.util.SearchMatcher

/**
 * A list screen with a search: [searchQuery] filters what it loads; a submitted query reloads the
 * list ([refreshSearch]) and an empty one shows the unfiltered list again ([clearSearchResults]).
 */
interface Searchable : SearchView.OnQueryTextListener {
    var searchQuery: String

    fun isSearchable(): Boolean = true
    fun isSearchBarVisible(): Boolean = false

    /** Searches cover all templates rather than one template's pages. */
    fun isPickingFromAll(): Boolean = true

    fun getSearchSubmit(o: Any?): Search.Submit = Search.Submit.QUERY
    fun onSearchSubmitted(s: String): Boolean = onQueryTextSubmit(s)
    fun clearSearch(s: String) {
        searchQuery = ""
        clearSearchResults()
    }

    override fun onQueryTextChange(newText: String): Boolean = false

    /** [text] contains every word of the current query. */
    fun matchesQuery(text: String): Boolean = searchQuery.isNotEmpty() && SearchMatcher.matches(text, searchQuery, false)

    /** [text] (a suggestion) is what [query] asks for. */
    fun matchesSuggestion(text: String, query: String): Boolean = query.isNotEmpty() && SearchMatcher.matches(text, query, false)

    fun refreshSearch() {
        (this as? RecyclerFragment<*>)?.refresh()
    }

    fun clearSearchResults() {
        searchQuery = ""
        (this as? RecyclerFragment<*>)?.refresh()
    }

    fun restoreSearchState(args: Bundle?, savedInstanceState: Bundle?) {
        (savedInstanceState?.getString("searchQuery") ?: args?.getString("search_query"))?.let { searchQuery = it }
    }

    fun saveSearchState(outState: Bundle) = outState.putString("searchQuery", searchQuery)
}

/** [fragment] may start another screen: it is attached to a running activity. */
fun canLaunch(fragment: Fragment): Boolean = fragment.isAdded && fragment.activity?.isFinishing == false

/** The template picking flow of [fragment] is over: screens waiting on it (the picker) may close. */
fun finishFlow(fragment: Fragment) = Event("cmdPickTemplateFlowFinished", fragment.javaClass.simpleName).send(0L)

/** Images may keep loading while a list is flung (not on a low-memory device). */
fun isScrollPreloadAllowed(activity: Activity?): Boolean =
    (activity?.getSystemService(android.content.Context.ACTIVITY_SERVICE) as? android.app.ActivityManager)?.isLowRamDevice != true
