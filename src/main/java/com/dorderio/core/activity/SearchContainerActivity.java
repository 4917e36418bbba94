/*
 * Adds a search action to the container activity's toolbar and keeps the search state shared with
 * Search.DefaultImpls: the search menu item, a placeholder item, the SearchView and the current
 * query text. Search setup runs in onCreate before the base class starts. The options menu result
 * of the base class goes into the shared preparation with the search item's id. Query, suggestion
 * and expand or collapse events are handed to the shared handlers, and the query text is saved
 * under "search_text".
 */
package com.dorderio.core.activity;

import com.dorderio.menus.R;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;

import com.dorderio.core.util.Search;

import com.dorderio.core.util.SearchListener;

public class SearchContainerActivity extends ContainerActivity implements Search  {
    public MenuItem placeholderItem;
    public MenuItem searchItem;
    public SearchView searchView;
    /**
     * Starts empty rather than null, so the saved state always holds a string.
     */
    public String searchText = "";

    @Override
    public boolean isSearchOpen() {
        return Search.DefaultImpls.isSearchOpen(this);
    }

    @Override
    public int getMenuResId() {
        return R.menu.search;
    }

    @Override
    public MenuItem getSearchItem() {
        return searchItem;
    }
    /**
     * Returns the same field as getSearchItem.
     */
    @Override public MenuItem getSearchAction() { return searchItem; }
    @Override
    public void setSearchAction(MenuItem searchItem) {
        this.searchItem = searchItem;
    }

    @Override
    public MenuItem getPlaceholderItem() {
        return placeholderItem;
    }
    /**
     * Returns the same field as getPlaceholderItem.
     */
    @Override public MenuItem getPlaceholder() { return placeholderItem; }
    @Override
    public void setPlaceholder(MenuItem placeholderItem) {
        this.placeholderItem = placeholderItem;
    }

    @Override
    public SearchView getSearchView() {
        return searchView;
    }
    @Override
    public void setSearchView(SearchView searchView) {
        this.searchView = searchView;
    }

    @Override public String getSearchText() {
        return searchText;
    }
    @Override
    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    @Override
    public boolean onSearchPrepare(boolean open, Menu menu, int menuId, String menuTitle, String hintBeforeSearchActivated) {
        Search.DefaultImpls.onSearchPrepare(this, open, menu, menuId, menuTitle, hintBeforeSearchActivated);
        // The shared preparation is still run, but whatever it returns is ignored and the open
        // flag comes back unchanged.
        return open;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Search state is set up before the base class's onCreate runs.
        Search.DefaultImpls.onCreateSearch(this, savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Calls the shared preparation directly, so overriding onSearchPrepare here does not
        // affect menu creation.
        return Search.DefaultImpls.onSearchPrepare(this, super.onCreateOptionsMenu(menu), menu, com.dorderio.menus.R.id.search, null, null);
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        return Search.DefaultImpls.onMenuItemActionExpand(this, item);
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        return Search.DefaultImpls.onMenuItemActionCollapse(this, item);
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        // Selecting a suggestion is consumed without doing anything; only a click acts.
        return true;
    }

    @Override
    public boolean onSuggestionClick(int position) {
        Search.DefaultImpls.onSuggestionClick(this, position);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return Search.DefaultImpls.onQueryTextChange(this, newText);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // A submitted query is passed on with true, unlike a text change, which goes through
        // onQueryTextChange.
        return Search.DefaultImpls.submitQuery(this, query, true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("search_text", getSearchText());
    }

    @Override
    public SearchView.OnQueryTextListener getSearchListener() {
        return Search.DefaultImpls.getSearchListener(this);
    }
}
