package com.dorderio.core.base.recycler

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Spacing between a list's rows (and, with [dividerSize], a gap for a divider line). */
class SectionedItemDecoractor(val owner: Any?, val spacing: Float, val dividerSize: Int? = null) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(0, 0, 0, spacing.toInt() + (dividerSize ?: 0))
    }
}

/** [spacing] px around each row of a list. */
class SpacingDecoration(val owner: Any?, val spacing: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val half = spacing / 2
        outRect.set(half, half, half, half)
    }
}
