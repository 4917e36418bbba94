/*
 * Draws one outlined dot per page of a ViewPager plus a filled pill, the worm, marking the
 * position. attachToPager registers the view as the pager's page-change listener. onPageScrolled
 * stores the page and scroll fraction, which onDraw turns into the worm's ends. The page count is
 * read live from the adapter, and nothing is drawn for fewer than two pages.
 */
package com.dorderio.app.widget.wormindicator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager

/**
 * A row of dots under a ViewPager (one per page); the "worm" (a filled pill) stretches from the
 * current page's dot towards the next one while the pager scrolls.
 */
class WormIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs), ViewPager.OnPageChangeListener {
    /**
     * Sizes are given in dp and converted to px with the screen density.
     */
    private val density = resources.displayMetrics.density
    private val dotSize = 8 * density
    private val spacing = 8 * density
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = density; color = 0xFF9E9E9E.toInt() }
    private val wormPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF616161.toInt() }
    private val rect = RectF()

    private var pager: ViewPager? = null
    private var position = 0
    private var offset = 0f

    private val count: Int get() = pager?.adapter?.count ?: 0

    /** Follows [pager]'s pages and scrolling. */
    fun attachToPager(pager: ViewPager) {
        // Unregisters from any earlier pager, so only one pager drives the view.
        this.pager?.removeOnPageChangeListener(this)
        this.pager = pager
        pager.addOnPageChangeListener(this)
        position = pager.currentItem
        offset = 0f
        requestLayout()
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // A dot with spacing above and below: 8 + 2*8 = 24 dp.
        val height = (dotSize + 2 * spacing).toInt()
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val n = count
        if (n <= 1) return
        // Centres the row: three dots at density 1 take 3*8 + 2*8 = 40 px, so a 100 px view starts
        // them at 30.
        val left = (width - (n * dotSize + (n - 1) * spacing)) / 2
        val top = (height - dotSize) / 2
        fun dotLeft(i: Int) = left + i * (dotSize + spacing)
        for (i in 0 until n) {
            rect.set(dotLeft(i), top, dotLeft(i) + dotSize, top + dotSize)
            canvas.drawOval(rect, dotPaint)
        }
        // The worm's head runs ahead in the first half of the scroll, its tail catches up in the second.
        val step = dotSize + spacing
        // At offset 0.25 the start stays put while the end reaches halfway to the next dot. At
        // 0.75 the end is at the next dot and the start has moved half a step.
        val start = dotLeft(position) + step * ((offset - 0.5f).coerceAtLeast(0f) * 2)
        val end = dotLeft(position) + dotSize + step * (offset * 2).coerceAtMost(1f)
        rect.set(start, top, end, top + dotSize)
        canvas.drawRoundRect(rect, dotSize / 2, dotSize / 2, wormPaint)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        this.position = position
        // On the last page the offset is forced to 0, so the worm never stretches past the last
        // dot.
        offset = if (position + 1 < count) positionOffset else 0f
        invalidate()
    }

    override fun onPageSelected(position: Int) {
        // Mid-scroll the position is left for onPageScrolled to set, so the worm does not jump.
        if (offset == 0f) this.position = position
        invalidate()
    }

    override fun onPageScrollStateChanged(state: Int) {}
}
