/*
 * Auto-scrolls a RecyclerView while a drag hovers near its top or bottom edge. onDrag stores the
 * absolute screen Y in the shared dragY, then computes a step from the edge distance. It scrolls
 * by that step at once and schedules autoScroller, which repeats every 40 ms until the step
 * becomes 0. Drag end resets dragY and cancels the repeat. Both recyclers are held weakly, and the
 * bottom window inset shrinks the lower edge zone.
 */
package com.dorderio.app.fragments

import android.os.Handler
import android.os.Looper
import android.view.DragEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.util.isHeaderOrFooter
import com.dorderio.core.util.log
import com.dorderio.core.base.dp
import com.dorderio.core.base.setOnApplyWindowInsets as setWindowInsetsListener
import java.lang.ref.WeakReference

open class ScrollOnDragListener(recycler: Recycler<*>) : View.OnDragListener {
    companion object {
        /**
         * This value lives in the companion, so all listener instances share one drag position.
         */
        var dragY = 0
    }

    private val recyclerRef = WeakReference<Recycler<*>>(recycler)

    /**
     * Scrolling targets the parent fragment's recycler when that parent is a Recycler; otherwise
     * it targets the given recycler.
     */
    private val parentRecyclerRef =
        WeakReference<Recycler<*>>(recycler.fragment?.parentFragment as? Recycler<*> ?: recycler)

    var bottomInset = 0

    /**
     * Each edge zone is 48 dp tall.
     */
    private val threshold = dp(48)
    private val handler = Handler(Looper.getMainLooper())

    private val autoScroller = object : Runnable {
        override fun run() {
            val a = computeScrollAmount()
            if (a != 0) {
                getScrollableView()?.scrollBy(0, a)
                handler.postDelayed(this, 40)
            } else
                handler.removeCallbacks(this)
        }
    }

    private val location = IntArray(2)

    /**
     * Scroll step for the current drag position: negative inside the top edge zone,
     * positive inside the bottom edge zone (above the bottom inset), otherwise 0.
     */
    private fun computeScrollAmount(): Int {
        val target = getScrollableView() ?: return 0
        val parent = recyclerRef.get()?.let { recycler ->
            if (recycler.fragment?.isHeaderOrFooter != false) recycler.container else null
        } ?: return 0

        // For a nested recycler, the drag must lie within the inner container's vertical bounds,
        // or no scroll happens.
        if (parent != target) {
            parent.getLocationOnScreen(location)
            val parentRelativeY = dragY - location[1]

            if (parentRelativeY < 0 || parent.height < parentRelativeY)
                return 0
        }

        target.getLocationOnScreen(location)
        val targetRelativeY = dragY - location[1]

        return when {
            // Example with a 144 px threshold: a drag 50 px below the top gives -94 and scrolls
            // up. With height 1000 and inset 100, the bottom zone starts at 756, so a drag at 900
            // gives 144.
            targetRelativeY < threshold -> targetRelativeY - threshold
            targetRelativeY > target.height - (threshold + bottomInset) -> targetRelativeY - target.height + (
                    threshold + bottomInset)
            else -> 0
        }
    }

    /**
     * Yields null when the fragment's isHeaderOrFooter is false, which disables scrolling.
     */
    fun getScrollableView(): RecyclerView? =
        parentRecyclerRef.get()?.let { recycler ->
            if (recycler.fragment?.isHeaderOrFooter != false) recycler.container else null
        }

    init {
        if (recycler.fragment?.isHeaderOrFooter != false)
            setWindowInsetsListener(recycler.container) { insets ->
                bottomInset = insets.systemWindowInsetBottom
            }
    }

    private val scrollLocation = IntArray(2)

    override fun onDrag(v: View?, event: DragEvent?): Boolean {
        if (v != null && event != null && event.action == DragEvent.ACTION_DRAG_LOCATION) {
            try {
                v.getLocationOnScreen(scrollLocation)
                dragY = scrollLocation[1] + event.y.toInt()
                // Removing first keeps at most one autoScroller pending.
                handler.removeCallbacks(autoScroller)
                val scrollAmount = computeScrollAmount()

                if (scrollAmount != 0) {
                    handler.postDelayed(autoScroller, 40)
                    getScrollableView()?.scrollBy(0, scrollAmount)
                }
            } catch (t: Throwable) {
                log(6, t)
            }
        } else if (event?.action == DragEvent.ACTION_DRAG_ENDED) {
            dragY = 0
            handler.removeCallbacks(autoScroller)
        }

        // Only start and enter events report true; all other actions return false.
        return event?.action == DragEvent.ACTION_DRAG_STARTED || event?.action == DragEvent.ACTION_DRAG_ENTERED
    }
}
