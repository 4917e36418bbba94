package com.dorderio.core.util

import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator

/** The app's image loader. */
fun picasso(): Picasso = Picasso.get()

fun RequestCreator.withPlaceholder(resId: Int): RequestCreator = placeholder(resId)

fun loadResource(resId: Int): RequestCreator = Picasso.get().load(resId)
fun load(url: String?): RequestCreator = Picasso.get().load(url)
