package com.dorderio.app.fragments

import com.dorderio.core.fragment.RecyclerFragment
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.core.base.recycler.Recycler

// Refreshing a list fragment's rows and its pull-to-refresh indicator (the schedule handlers call them).

/** Redraws every row after the items changed. */
fun RecyclerFragment<*>.refreshAdapter() { recycler?.adapter?.notifyDataSetChanged() }

/** Shows the pull-to-refresh indicator while posts load. */
fun RecyclerFragment<*>.showRefreshing() { recycler?.setRefreshing(true) }

/** Ends the pull-to-refresh indicator. */
fun RecyclerFragment<*>.onRefreshFinished() { recycler?.setRefreshing(false) }

/** The view that holds (and scrolls) the recycler's items. */
val Recycler<*>.container: RecyclerView get() = recyclerView
