package com.dorderio.core.util

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.FragmentActivity
import com.dorderio.core.base.Pager
import com.dorderio.menus.R

/**
 * A screen with a search action in its toolbar menu: the menu item (R.id.search) expands to a
 * SearchView; typed text goes to the screen that listens for searches (a SearchListener
 * fragment), and the query survives recreation ("search_text").
 */
interface Search : SearchView.OnQueryTextListener, SearchView.OnSuggestionListener, MenuItem.OnActionExpandListener {

    /** How a search was submitted. */
    enum class Submit { NOTHING, QUERY, QUERY_FROM_BUTTON, SUGGESTION }

    // A host keeps either searchAction/placeholder (Kotlin) or searchItem/placeholderItem (Java)
    // in its own fields; each pair defaults to the other.
    var searchAction: MenuItem?
        get() = searchItem
        set(value) {}
    var placeholder: MenuItem?
        get() = placeholderItem
        set(value) {}
    var searchView: SearchView?
    var searchText: String

    val searchItem: MenuItem? get() = null
    val placeholderItem: MenuItem? get() = null
    val isSearchEnabled: Boolean get() = true
    val isSearchOpen: Boolean get() = searchAction?.isActionViewExpanded == true
    val searchMenuRes: Int get() = R.menu.search
    val searchOptions: Int get() = 0

    /** The fragment that takes this screen's searches (a SearchListener, or a list that is helpers.Searchable). */
    val searchListener: SearchView.OnQueryTextListener?
        get() = (this as? FragmentActivity)?.supportFragmentManager?.fragments?.lastOrNull { (it is SearchListener || it is helpers.Searchable) && it.view?.isShown == true } as? SearchView.OnQueryTextListener

    /** Restores the query; call from onCreate. */
    fun onCreateSearch(savedInstanceState: Bundle?) {
        searchText = savedInstanceState?.getString("search_text") ?: searchText
    }

    /** Sets up the search item of [menu]; returns [open] (whether the menu is shown). */
    fun onSearchPrepare(open: Boolean, menu: Menu?, menuId: Int = R.id.search, menuTitle: String? = null, hintBeforeSearchActivated: String? = null): Boolean {
        setupSearchMenu(open && isSearchEnabled, menu, menuId, menuTitle, hintBeforeSearchActivated)
        return open
    }

    fun setupSearchMenu(showSearch: Boolean, menu: Menu?, targetId: Int = R.id.search, showSearchStringRes: String?, hideSearchStringRes: String?): Boolean {
        val item = menu?.findItem(targetId) ?: return false
        searchAction = item
        item.isVisible = showSearch
        showSearchStringRes?.let { item.title = it }
        item.setOnActionExpandListener(this)
        val view = item.actionView as? SearchView
        searchView = view
        view?.let { it.suggestionsAdapter = suggestionsAdapter(it) }
        view?.let {
            it.setOnQueryTextListener(this)
            it.setOnSuggestionListener(this)
            hideSearchStringRes?.let { hint -> it.queryHint = hint }
            if (searchText.isNotEmpty()) {
                item.expandActionView()
                it.setQuery(searchText, false)
            }
        }
        return showSearch
    }

    fun onSearchOpen(searchView: View) {}

    fun onSearchBack(searchView: View) {}

    override fun onMenuItemActionExpand(item: MenuItem): Boolean {
        searchView?.let { onSearchOpen(it) }
        return true
    }

    override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
        searchText = ""
        searchListener?.onQueryTextChange("")
        searchView?.let { onSearchBack(it) }
        return true
    }

    override fun onQueryTextChange(newText: String): Boolean {
        searchText = newText
        searchListener?.onQueryTextChange(newText)
        return true
    }

    override fun onQueryTextSubmit(query: String): Boolean = submitQuery(query, true)

    /** Hands [query] to the listening screen; [fromButton] when the user pressed search. */
    fun submitQuery(query: String, fromButton: Boolean): Boolean {
        searchText = query
        searchView?.clearFocus()
        searchListener?.onQueryTextSubmit(query)
        return true
    }

    override fun onSuggestionSelect(position: Int): Boolean = true

    override fun onSuggestionClick(position: Int): Boolean {
        selectSuggestion(position)
        return true
    }

    /** The rows [view] suggests for what is typed: the listening pager's suggestions ([Pager.getSuggestionsList]). */
    fun suggestionsAdapter(view: SearchView): android.widget.CursorAdapter =
        android.widget.SimpleCursorAdapter(view.context, android.R.layout.simple_list_item_1, null, arrayOf("text"), intArrayOf(android.R.id.text1), 0).apply {
            setFilterQueryProvider { query -> SuggestionRows((searchListener as? Pager)?.getSuggestionsList(query?.toString().orEmpty()).orEmpty()) }
        }

    /**
     * The listening screen says what the suggestion at [position] does: nothing but show more rows,
     * search as typed, search in all (a pager's searchAll), or take the suggestion (a pager's page).
     */
    fun selectSuggestion(position: Int) {
        val item = (searchView?.suggestionsAdapter?.cursor as? SuggestionRows)?.items?.getOrNull(position) ?: return
        val pager = searchListener as? Pager
        when ((searchListener as? SearchListener)?.onSuggestionClick(item) ?: Submit.SUGGESTION) {
            Submit.NOTHING -> searchView?.let { it.setQuery(it.query, false) }
            Submit.QUERY -> submitQuery(searchText, false)
            Submit.QUERY_FROM_BUTTON -> if (pager?.canSearchAll() != true || !pager.searchAll(searchText)) submitQuery(searchText, true)
            Submit.SUGGESTION -> if (pager != null) pager.onSuggestionClick(item.toString()) else {
                searchView?.setQuery(item.toString(), false)
                submitQuery(item.toString(), false)
            }
        }
    }
}

/** A search bar's suggestion rows: [items] (texts, or SearchSuggestions.Item actions) by their labels. */
class SuggestionRows(val items: List<Any>) : android.database.MatrixCursor(arrayOf("_id", "text")) {
    init { items.forEachIndexed { i, item -> addRow(arrayOf<Any>(i, item.toString())) } }
}
