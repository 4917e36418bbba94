package com.dorderio.app.fragments

import com.dorderio.core.fragment.RecyclerFragment

// List members the schedule handlers (issue 16) call on Schedule that core's RecyclerFragment does not offer yet.

/** Redraws every row after the items changed. */
fun RecyclerFragment<*>.refreshAdapter() { recycler?.adapter?.notifyDataSetChanged() }

/** Shows the pull-to-refresh indicator while posts load. */
fun RecyclerFragment<*>.showRefreshing() { recycler?.setRefreshing(true) }

/** Ends the pull-to-refresh indicator. */
fun RecyclerFragment<*>.onRefreshFinished() { recycler?.setRefreshing(false) }
