/*
 * Binds the design and post thumbnails for one row of the schedule comparison list. invoke starts
 * two thumbnail loads on the holder and hands this object, plus a shared lambda that loads the
 * page image into the list, to the success and failure callback objects.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.loadImage
import com.dorderio.menus.R
import pages.Page
import model.ScheduledPost
import com.dorderio.core.base.colorOf as colorCompat
import com.dorderio.core.base.dp as dpPx

class BindImages(
    val holder: ProjectScheduleComparisonActivity.ViewHolder,
    val page: Page,
    val pageThumbUrl: String,
    val item: ScheduledPost,
    val position: Int,
    val index: Int
) : () -> Unit {
    override fun invoke() {
        // Computes an anchor at the list's centre: with a 1000×600 px RecyclerView, left is 500 px
        // plus 8dp and top is 300. It also passes the loading background colour and uses scale as
        // useFit.
        val modification = { recycler: com.dorderio.core.base.recycler.Recycler<*>, creator: com.squareup.picasso.RequestCreator, scale: Boolean ->
            // Half the list's size, with 8dp more width
            val left = recycler.recyclerView.width / 2 + 8.dpPx

            val top = recycler.recyclerView.height / 2

            creator.loadImage(page, tag = recycler, left = left, top = top,
                backgroundColor = recycler.activity?.colorCompat(R.color.image_loading_background), useFit = scale)
        }

        holder.loadThumbnail(pageThumbUrl, holder.designImage, tag = holder, success = BindPageLoaded(this, modification), error = BindPageFailed(this))
        // Only the design image load gets an error callback; this post image load has none.
        holder.loadThumbnail(item.postUrl, holder.postImage, tag = holder, success = BindPostLoaded(this, modification))
    }
}
