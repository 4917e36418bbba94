// Stand-in for com.dots.abedalkareem.amdotsview.AMDots: a loading indicator of dots in the given colors,
// the highlighted dot moving along while the view is attached.
package com.dots.abedalkareem.amdotsview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class AMDots @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var colors: List<Int> = listOf(0xFF888888.toInt())
    private var active = 0
    private val step = object : Runnable {
        override fun run() {
            active = (active + 1) % colors.size
            invalidate()
            postDelayed(this, 300L)
        }
    }

    fun setColors(colors: List<Int>) {
        if (colors.isEmpty()) return
        this.colors = colors
        active = 0
        invalidate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        postDelayed(step, 300L)
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(step)
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        val n = colors.size
        val slot = width / n.toFloat()
        val radius = minOf(slot, height.toFloat()) / 4f
        for (i in 0 until n) {
            paint.color = colors[i]
            canvas.drawCircle(slot * i + slot / 2f, height / 2f, if (i == active) radius * 1.5f else radius, paint)
        }
    }
}
