package com.dorderio.app.utilities

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import com.dorderio.app.model.Size
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.menus.R
import com.squareup.picasso.RequestCreator
import pages.Page

/** Sizes a design page is rendered at, by its longer side in px. */
enum class RenderSize(val px: Int) { SMALL(344) }

/** A [size] box in [color], shown while a page image loads. */
fun Context.placeholder(size: Size, color: Int): Drawable =
    GradientDrawable().apply { setColor(color); setSize(size.width.toInt().coerceAtLeast(1), size.height.toInt().coerceAtLeast(1)) }

/**
 * [desiredSize] scaled to the viewer's page strip (R.dimen.viewer_overview_size across, less the paddings): in
 * landscape the strip's width is fixed, else its height. A size without both sides gives 0 x 0.
 */
fun ScreenFragment.scaleToFit(desiredSize: Size, horizontalPadding: Int = 0, verticalPadding: Int = 0): Size {
    if (desiredSize.width <= 0f || desiredSize.height <= 0f) return Size(0f, 0f)
    val side = resources.getDimensionPixelSize(R.dimen.viewer_overview_size).toFloat()
    return if (isLandscape) (side - horizontalPadding).let { Size(it, it * desiredSize.height / desiredSize.width) }
    else (side - verticalPadding).let { Size(it * desiredSize.width / desiredSize.height, it) }
}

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
