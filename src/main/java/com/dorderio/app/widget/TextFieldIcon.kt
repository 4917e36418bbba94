package com.dorderio.app.widget

import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * A text field's start icon that names the field: [icon] with the short [text] ("W", "H") beside
 * it, [labelSize] px high and [gap] px apart, over an optional [background]; the text's colour
 * follows the field's state ([color]); [baselineShift] moves the text down (up when negative).
 */
class TextFieldIcon(
    private val text: String,
    private val color: ColorStateList,
    fieldTextSize: Float,
    private val background: ColorStateList?,
    labelSize: Float,
    private val gap: Float,
    private val icon: Drawable,
    private val baselineShift: Float = 0f
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = minOf(labelSize, fieldTextSize) }
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun draw(canvas: Canvas) {
        val b = bounds
        background?.let {
            backgroundPaint.color = it.getColorForState(state, it.defaultColor)
            canvas.drawRoundRect(b.left.toFloat(), b.top.toFloat(), b.right.toFloat(), b.bottom.toFloat(), gap, gap, backgroundPaint)
        }
        val iconSize = b.height()
        icon.setBounds(b.left, b.top, b.left + iconSize, b.top + iconSize)
        icon.draw(canvas)
        paint.color = color.getColorForState(state, color.defaultColor)
        canvas.drawText(text, b.left + iconSize + gap, b.exactCenterY() - (paint.descent() + paint.ascent()) / 2 + baselineShift, paint)
    }

    override fun getIntrinsicWidth(): Int = icon.intrinsicWidth + (gap + paint.measureText(text)).toInt()
    override fun getIntrinsicHeight(): Int = icon.intrinsicHeight
    override fun isStateful(): Boolean = true
    override fun onStateChange(state: IntArray): Boolean = true.also { icon.state = state }
    override fun setAlpha(alpha: Int) { paint.alpha = alpha; icon.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
