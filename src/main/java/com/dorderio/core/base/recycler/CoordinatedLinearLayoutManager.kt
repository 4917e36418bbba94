/*
 * A vertical or horizontal linear layout manager tied weakly to a Recycler, which sends
 * smooth-scroll requests through the scroller that Recycler supplies.
 */
package com.dorderio.core.base.recycler

import android.annotation.SuppressLint
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference

@SuppressLint("WrongConstant")
open class CoordinatedLinearLayoutManager(recycler: Recycler<*>, orientation: Int = RecyclerView.VERTICAL) :
    LinearLayoutManager(recycler.context, orientation, false) {

    /**
     * The reference is weak so that this manager does not keep the Recycler alive, and getRecycler
     * returns null once the Recycler is collected.
     */
    private val recyclerRef = WeakReference(recycler)

    fun getRecycler(): Recycler<*>? = recyclerRef.get()

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State) {
        super.onLayoutChildren(recycler, state)
    }

    /**
     * Ignores recyclerView and state. If the Recycler is gone, the request does nothing.
     */
    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State?, position: Int) {
        getRecycler()?.run {
            smoothScroller.targetPosition = position
            startSmoothScroll(smoothScroller)
        }
    }
}
