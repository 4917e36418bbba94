/*
 * Shows the finished toast on the post-now handler's Schedule screen when the refetch succeeded;
 * failure is silent here.
 */
package com.dorderio.app.fragments

import com.dorderio.core.util.toast
import com.dorderio.menus.R

internal class PostNowResultHandler(
    private val postNow: PostNowHandler
) : (Boolean) -> Unit {

    override fun invoke(posted: Boolean) {
        if (posted)
            postNow.schedule.toast(R.string.finished)
    }
}
