package com.dorderio.app.fragments.tour

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import com.dorderio.app.DialogScreen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.Asset
import com.dorderio.app.model.Media
import com.dorderio.core.util.loadImage
import com.dorderio.menus.R

/**
 * The logo step of the placeholders set-up (after the brand colours): the "logo" placeholder's
 * row picks an image from the logo library, which is uploaded, stored as a LOGO asset and
 * assigned to the placeholder.
 */
class SetupPlaceholdersLogo : PlaceholderImageAssetSetup<Asset>(null, "logo" to R.id.bLogo) {
    override val dialogScreen = DialogScreen.SETUP_PLACEHOLDERS_LOGO
    override val placeholderView: View? get() = view?.findViewById(R.id.flUpload)
    override val progressBar: ProgressBar? get() = view?.findViewById(R.id.progressUpload)
    override val mediaPickingFlow = MediaPickingFlow.LIBRARY_LOGO

    override fun ViewGroup.setValue(key: String, brandKitAsset: Asset?) {
        (getChildAt(1) as? ImageView)?.let { image -> brandKitAsset?.url?.let { it.loadImage().into(image) } }
    }

    override fun onMediaUploaded(media: Media) = addAsset(Asset("LOGO").apply { name = "Logo"; url = media.url }, placeholderKey)
}
