package com.dorderio.core.base.recycler

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Spacing between a list's rows (and, with [dividerSize], a gap for a divider line). When [owner]
 * is a [Recycler] with sections, the row that starts a section gets the section's title above it.
 */
class SectionedItemDecoractor(val owner: Any?, val spacing: Float, val dividerSize: Int? = null) : RecyclerView.ItemDecoration() {
    private val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { textSize = spacing * 1.5f; isFakeBoldText = true }

    private fun title(view: View, parent: RecyclerView): String? {
        val recycler = owner as? Recycler<*> ?: return null
        val data = recycler.getDataPosition(parent.getChildAdapterPosition(view))
        return if (data >= 0 && data < recycler.items.size && recycler.hideFirstValue(data)) recycler.sections(data).takeIf { it.isNotEmpty() } else null
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val top = if (title(view, parent) != null) (paint.textSize + spacing * 2).toInt() else 0
        outRect.set(0, top, 0, spacing.toInt() + (dividerSize ?: 0))
    }

    override fun onDraw(c: android.graphics.Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            title(child, parent)?.let { c.drawText(it, child.left + spacing, child.top - spacing, paint) }
        }
    }
}

/** [spacing] px around each row of a list. */
class SpacingDecoration(val owner: Any?, val spacing: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val half = spacing / 2
        outRect.set(half, half, half, half)
    }
}
