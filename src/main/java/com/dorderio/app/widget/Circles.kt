package com.dorderio.app.widget

import android.view.ViewGroup
import java.util.Random
import kotlin.math.hypot
import kotlin.math.min

/**
 * Places circles (bubbles, format choices) in a container without overlap: each new circle gets a
 * random free spot. Radii are fractions of the container's smaller side.
 */
interface Circles {
    /** The circles placed so far. */
    val circles: MutableList<Circle> get() = CIRCLES as MutableList<Circle>
    val CIRCLES: List<Circle> get() = circles

    /** A circle in px: its centre and radius. */
    class Circle(val x: Float, val y: Float, val radius: Float) {
        val size: Float get() = radius

        fun overlaps(other: Circle) = hypot(x - other.x, y - other.y) < radius + other.radius

        /** Places a view whose size is the circle's diameter at the circle. */
        fun applyMargins(lp: ViewGroup.MarginLayoutParams) {
            lp.width = (radius * 2).toInt()
            lp.height = lp.width
            lp.leftMargin = (x - radius).toInt()
            lp.topMargin = (y - radius).toInt()
        }

        fun applyLayoutParams(lp: ViewGroup.MarginLayoutParams) = applyMargins(lp)
    }

    object CircleSizes {
        /** A bubble's selector is the circle's diameter. */
        const val bubbleSize = 2f
    }

    /** Adds a circle of [radiusFactor] × the container's smaller side at a free spot of [container]. */
    fun createCircle(container: ViewGroup, radiusFactor: Double): Circle {
        val w = container.width.coerceAtLeast(1)
        val h = container.height.coerceAtLeast(1)
        val radius = (min(w, h) * radiusFactor / 2).toFloat().coerceAtLeast(1f)
        var best: Circle? = null
        for (attempt in 0 until 50) {
            val c = Circle(
                radius + random.nextFloat() * (w - 2 * radius).coerceAtLeast(0f),
                radius + random.nextFloat() * (h - 2 * radius).coerceAtLeast(0f), radius)
            best = c
            if (circles.none { it.overlaps(c) }) break
        }
        return best!!.also { circles.add(it) }
    }

    /** Adds a circle of [multiplier] × the smaller side, placed free next to the others. */
    fun ViewGroup.getRandomAdjacentCircle(multiplier: Double): Circle = createCircle(this, multiplier)

    companion object {
        /** A format choice's selector is the circle's diameter. */
        const val selectorSize = 2f
        private val random = Random()
    }
}
