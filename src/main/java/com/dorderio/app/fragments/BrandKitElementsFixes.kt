package com.dorderio.app.fragments

import com.dorderio.core.fragment.RecyclerFragment

/** The drag listener of a list fragment: it works on the fragment's Recycler (set up in onCreateView). */
fun FolderDropAndScrollOnDragListener(fragment: RecyclerFragment<*>) = FolderDropAndScrollOnDragListener(fragment.recycler!!)
