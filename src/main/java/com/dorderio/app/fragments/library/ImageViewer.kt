package com.dorderio.app.fragments.library

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.dorderio.core.fragment.DialogScreenFragment
import com.squareup.picasso.Picasso

/**
 * Shows an image full size: "argUrlString" is the image, "argPreviewUrl" a smaller copy shown
 * while it loads ("argPreviewBlankSize" is its size as JSON, not needed to show it).
 */
class ImageViewer : DialogScreenFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ImageView(inflater.context).apply {
            id = com.dorderio.menus.R.id.ivImage
            adjustViewBounds = true
            val args = arguments
            val preview = args?.getString("argPreviewUrl")
            val url = args?.getString("argUrlString")
            if (!preview.isNullOrEmpty()) Picasso.get().load(preview).into(this)
            if (!url.isNullOrEmpty()) Picasso.get().load(url).into(this)
        }
}
