/*
 * Shared zero-argument predicate whose result is whatever canBrowseImages returns at the moment of
 * each call.
 */
package com.dorderio.app.model

import com.dorderio.app.utilities.canBrowseImages
import kotlin.jvm.internal.Lambda

class ImagesAvailable private constructor() : Lambda<Boolean>(0), () -> Boolean {
    companion object {
        val instance = ImagesAvailable()
    }

    override fun invoke() = canBrowseImages()
}
