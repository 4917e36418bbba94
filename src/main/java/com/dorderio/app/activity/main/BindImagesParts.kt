package com.dorderio.app.activity.main

import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.util.withCacheKey
import com.squareup.picasso.RequestCreator

/** The design image of a row: the original image once the page is known to be updated. */
class BindPageLoaded(val bind: BindImages, val modification: (Recycler<*>, RequestCreator, Boolean) -> Any?) : (Recycler<*>, RequestCreator) -> Unit {
    override fun invoke(recycler: Recycler<*>, creator: RequestCreator) {
        modification(recycler, creator, (recycler as ProjectScheduleComparisonActivity).updatedPostIds.contains(bind.item.pageId))
    }
}

/** The post image of a row: always the original, under the post's own cache key. */
class BindPostLoaded(val bind: BindImages, val modification: (Recycler<*>, RequestCreator, Boolean) -> Any?) : (Recycler<*>, RequestCreator) -> Unit {
    override fun invoke(recycler: Recycler<*>, creator: RequestCreator) {
        modification(recycler, creator.withCacheKey(bind.item.cacheKey), true)
    }
}

/** A failed design image asks the server for the page image, unless the row moved on or the page is updated. */
class BindPageFailed(val bind: BindImages) : () -> Unit {
    override fun invoke() {
        val activity = bind.holder.recycler as? ProjectScheduleComparisonActivity ?: return
        if (bind.holder.itemPosition == bind.position && !activity.updatedPostIds.contains(bind.item.pageId))
            activity.project.pingAndNotifyForProjectPage(activity, bind.index + 1, bind.page)
    }
}
