package com.dorderio.core.util

import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import android.graphics.drawable.Drawable
import com.dorderio.core.base.recycler.Recycler

/** The app's image loader. */
fun picasso(): Picasso = Picasso.get()

fun RequestCreator.withPlaceholder(resId: Int): RequestCreator = placeholder(resId)

fun loadResource(resId: Int): RequestCreator = Picasso.get().load(resId)
fun load(url: String?): RequestCreator = Picasso.get().load(url)

/** Shows [placeholder] while the image loads, when [withLoadingImage]. */
fun RequestCreator.into(placeholder: Drawable, withLoadingImage: Boolean): RequestCreator = if (withLoadingImage) placeholder(placeholder) else this

/** Scales the image into [recycler]'s list, less the paddings. */
fun RequestCreator.loadPadded(recycler: Recycler<*>, horizontalPadding: Int = 0, verticalPadding: Int = 0): RequestCreator {
    val width = recycler.recyclerView.width - horizontalPadding
    val height = recycler.recyclerView.height - verticalPadding
    return if (width > 0 && height > 0) resize(width, height).centerInside() else this
}
