package com.dorderio.app.utilities

import android.graphics.drawable.GradientDrawable
import com.squareup.picasso.RequestCreator
import pages.Page

/**
 * A [width] x [height] box in [backgroundColor] stands in for [page]'s image while it loads and when it fails.
 * Unless [useOriginal], the image is scaled down into that box.
 */
fun RequestCreator.placeholderAndError(page: Page, tag: Any?, width: Int, height: Int, backgroundColor: Int?, useOriginal: Boolean): RequestCreator {
    val box = GradientDrawable().apply { setColor(backgroundColor ?: 0); setSize(width.coerceAtLeast(1), height.coerceAtLeast(1)) }
    placeholder(box).error(box).tag(tag ?: page)
    return if (!useOriginal && width > 0 && height > 0) resize(width, height).centerInside() else this
}

/** The same load shaping for a [left] x [top] box; [useFit] keeps the image as it is. */
fun RequestCreator.loadImage(page: Page, tag: Any?, left: Int, top: Int, backgroundColor: Int?, useFit: Boolean) =
    placeholderAndError(page, tag, left, top, backgroundColor, useFit)
