package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.dorderio.app.DialogScreen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.Asset
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Media
import com.dorderio.core.util.loadImage
import com.dorderio.menus.R

/**
 * The images step of the placeholders set-up (after the logo): one row per "image" placeholder of
 * the account's placeholders (Cache.placeholders(), loaded before the step opens); a row picks an
 * image from the image library, which is uploaded, stored as an IMAGE asset and assigned to it.
 */
class SetupPlaceholdersImages private constructor(private val rows: List<Pair<String, Int>>) :
    PlaceholderImageAssetSetup<Asset>(null, *rows.toTypedArray()) {

    constructor() : this(Cache.placeholders()?.keys.orEmpty().filter { "image" in it }.sorted().map { it to View.generateViewId() })

    override val dialogScreen = DialogScreen.SETUP_PLACEHOLDERS_IMAGES
    override val placeholderView: View? get() = view?.findViewById(R.id.flUpload)
    override val progressBar: ProgressBar? get() = view?.findViewById(R.id.progressUpload)
    override val mediaPickingFlow = MediaPickingFlow.LIBRARY_IMAGE

    /** Adds a row (the key's name, its image) to the list for each image placeholder. */
    override fun onCreateView(savedInstanceState: Bundle?) {
        val list = view?.findViewById<ViewGroup>(R.id.llContent) ?: return
        val size = (48 * resources.displayMetrics.density).toInt()
        for ((key, id) in rows) list.addView(LinearLayout(list.context).apply {
            this.id = id
            gravity = android.view.Gravity.CENTER_VERTICAL
            addView(TextView(context).apply { text = key }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(ImageView(context), LinearLayout.LayoutParams(size, size))
        })
    }

    override fun ViewGroup.setValue(key: String, brandKitAsset: Asset?) {
        (getChildAt(1) as? ImageView)?.let { image -> brandKitAsset?.url?.let { it.loadImage().into(image) } }
    }

    override fun onMediaUploaded(media: Media) = addAsset(Asset("IMAGE").apply { name = placeholderKey; url = media.url }, placeholderKey)
}
