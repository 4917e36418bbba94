package com.dorderio.app.fragments

import androidx.recyclerview.widget.RecyclerView
import com.dorderio.core.base.recycler.Recycler

/** The view that holds (and scrolls) the recycler's items. */
val Recycler<*>.container: RecyclerView get() = recyclerView
