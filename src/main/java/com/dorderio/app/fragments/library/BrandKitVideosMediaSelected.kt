/*
 * Callback that copies the selected media's id onto the given brand kit asset, overwriting its
 * mediaId.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.Media

internal class BrandKitVideosMediaSelected(private val media: Media) : (BrandKitAsset) -> Unit {
    override fun invoke(target: BrandKitAsset) {
        target.mediaId = media.mediaId
    }
}
