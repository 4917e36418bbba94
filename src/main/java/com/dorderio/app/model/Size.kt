package com.dorderio.app.model

/** A width and height (pixels or dp, as the caller says) */
data class Size(val width: Int, val height: Int)
