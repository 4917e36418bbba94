package com.dorderio.core.util

import android.graphics.drawable.Drawable
import com.dorderio.core.base.recycler.Recycler
import com.squareup.picasso.RequestCreator

/** Shows [placeholder] while the image loads, when [withLoadingImage]. */
fun RequestCreator.into(placeholder: Drawable, withLoadingImage: Boolean): RequestCreator = if (withLoadingImage) placeholder(placeholder) else this

/** Scales the image into [recycler]'s list, less the paddings. */
fun RequestCreator.loadPadded(recycler: Recycler<*>, horizontalPadding: Int = 0, verticalPadding: Int = 0): RequestCreator {
    val width = recycler.recyclerView.width - horizontalPadding
    val height = recycler.recyclerView.height - verticalPadding
    return if (width > 0 && height > 0) resize(width, height).centerInside() else this
}
