package com.dorderio.app.fragments.editor

import android.graphics.Color

/**
 * The colour lists of the colour picker: the user's recent colours, the default swatches, the
 * colours of the design and those extracted from its images. Passed to the list by ordinal.
 */
enum class ColorsType {
    RECENT,
    DEFAULT,
    DESIGN,
    EXTRACTED;

    companion object {
        /** The default swatches: greys, then a spread of hues in three shades */
        fun defaultColors(): List<Int> {
            val greys = listOf(Color.BLACK, 0xFF424242.toInt(), 0xFF757575.toInt(), 0xFFBDBDBD.toInt(), 0xFFEEEEEE.toInt(), Color.WHITE)
            val hues = (0 until 12).map { it * 30f }
            val shades = listOf(floatArrayOf(1f, 0.6f), floatArrayOf(0.8f, 0.9f), floatArrayOf(0.4f, 1f))
            return greys + shades.flatMap { (s, v) -> hues.map { h -> Color.HSVToColor(floatArrayOf(h, s, v)) } }
        }
    }
}
