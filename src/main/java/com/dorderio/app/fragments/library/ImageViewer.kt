package com.dorderio.app.fragments.library

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.dorderio.app.model.Licenseable
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.getFromJson
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

/**
 * Shows an image full size: "argUrlString" is the image, "argPreviewUrl" a smaller copy shown
 * while it loads ("argPreviewBlankSize" is its size as JSON, not needed to show it); a stock item
 * ("argLicenseable", JSON) gives its url and thumbnail instead.
 */
class ImageViewer : DialogScreenFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ImageView(inflater.context).apply {
            id = com.dorderio.menus.R.id.ivImage
            adjustViewBounds = true
            val args = arguments
            val licenseable = args?.getFromJson("argLicenseable", object : TypeToken<Licenseable>() {})
            val preview = args?.getString("argPreviewUrl") ?: licenseable?.thumbUrl
            val url = args?.getString("argUrlString") ?: licenseable?.url
            if (!preview.isNullOrEmpty()) Picasso.get().load(preview).into(this, object : Callback {
                override fun onSuccess() {
                    if (!url.isNullOrEmpty()) Picasso.get().load(url).noPlaceholder().into(this@apply)
                }

                override fun onError(e: Exception?) {
                    if (!url.isNullOrEmpty()) Picasso.get().load(url).into(this@apply)
                }
            })
            else if (!url.isNullOrEmpty()) Picasso.get().load(url).into(this)
        }
}
