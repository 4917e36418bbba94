package com.dorderio.app.fragments

import androidx.appcompat.app.AlertDialog
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorderio.app.Screen
import com.dorderio.app.utilities.userKey
import com.dorderio.core.fragment.RecyclerFragment
import com.dorderio.core.util.SearchListener
import com.dorderio.core.util.SearchMatcher
import com.dorderio.core.util.alertCompat

/**
 * A list screen whose rows come from a cache ([getCache]) that a network refresh fills
 * ([refreshFromNetwork]); the list is shown again from the cache with [refreshFromCache]. A
 * [headerView] stays above the rows where the layout puts it. (Schedule's list base.)
 */
abstract class CachedListFragment<T> : RecyclerFragment<T>() {

    /** The rows the cache holds, filtered and ordered as shown. */
    open fun getCache(): List<T> = emptyList()

    /** Called once the list is wired. */
    open fun onViewCreated(savedInstanceState: Bundle?) {}

    open fun headerView(): View? = null
    open fun hasSearch(): Boolean = false
    open fun onSearchSuggestion(query: String) {}
    open fun onSuggestionClick(query: String): Boolean = false
    open fun searchDelay(): Long = 300L
    open fun isPaginated(): Boolean = false
    open fun searchOnSubmitOnly(): Boolean = false

    /** The list position kept from before the view was recreated; -1 on a fresh load. */
    var restoredPosition = -1
        private set

    private var loaded = false

    override fun onViewReady(savedInstanceState: Bundle?) {
        super.onViewReady(savedInstanceState)
        restoredPosition = savedInstanceState?.getInt("recycler_position", -1) ?: -1
        onViewCreated(savedInstanceState)
    }

    override fun setItems(items: Collection<T>?) {
        if (items != null) loaded = true
        super.setItems(items)
        recycler?.updateEmptyView()
    }

    fun hasLoadedItems(): Boolean = loaded

    /** Shows the cache, and asks the network when [needsRefresh] says the cache is old. */
    fun autoRefresh() {
        if (needsRefresh(dataKey())) refresh() else refreshFromCache()
    }

    override fun refresh() {
        startRefreshing()
        refreshTimes[dataKey()] = System.currentTimeMillis()
        refreshFromNetwork()
    }

    /** Shows the cache; an answer that arrives after the screen's view is gone waits for the next showing. */
    fun refreshFromCache() {
        if (view == null) return
        setItems(getCache())
        setRefreshing(false)
    }

    fun startRefreshing() = setRefreshing(true)

    /** When the list last asked the network (0 for never). */
    fun lastRefreshTime(dataKey: String): Long = refreshTimes[dataKey] ?: 0L

    /** Runs [then] once the user's designs can be looked up (the caller fetches one it does not find). */
    fun ensureProjectsLoaded(then: () -> Unit) = then()

    /** The start of the keys the user's design lists are cached under. */
    fun userPrefix(): String = "${Screen.USER_PROJECTS.name}_${userKey()}"

    /** [this] contains the words of the search query. */
    fun String?.matchesQuery(): Boolean = SearchMatcher.matches(this, (this@CachedListFragment as? SearchListener)?.searchQuery, false)

    fun toAdapterPosition(dataPosition: Int): Int = recycler?.getAdapterPosition(dataPosition) ?: dataPosition
    fun toDataPosition(adapterPosition: Int): Int = recycler?.getDataPosition(adapterPosition) ?: adapterPosition

    /** Scrolls the row at [adapterPosition] to [offset] pixels from the top. */
    fun scrollToPosition(adapterPosition: Int, offset: Int) {
        (recyclerView.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(adapterPosition, offset) ?: recyclerView.scrollToPosition(adapterPosition)
    }

    fun firstVisiblePosition(): Int = (recyclerView.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition() ?: -1
    fun firstCompletelyVisiblePosition(): Int = (recyclerView.layoutManager as? LinearLayoutManager)?.findFirstCompletelyVisibleItemPosition() ?: -1

    fun onClick(view: View, action: () -> Unit) = view.setOnClickListener { action() }

    /** Asks [title] with [message]; [onConfirm] runs on OK. */
    fun alert(message: String, title: String, onConfirm: () -> Unit): AlertDialog? =
        alertCompat(message, title) {
            positiveButton(android.R.string.ok) { onConfirm() }
            negativeButton(android.R.string.cancel)
        }.show()

    companion object {
        private val refreshTimes = HashMap<String, Long>()
    }
}
