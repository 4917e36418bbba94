package com.dorderio.app.model

/** A width and height (pixels, dp or the unit of a format, as the caller says) */
data class Size(val width: Float, val height: Float) {
    constructor(width: Int, height: Int) : this(width.toFloat(), height.toFloat())

    constructor(width: Double, height: Double) : this(width.toFloat(), height.toFloat())
}
