/*
 * Receives fetched scheduled posts for the Schedule screen: null means failure and shows an error;
 * otherwise the set replaces Cache.scheduledPosts as a PostComparator-sorted list and the screen
 * reloads. The optional callback gets the outcome, and onRefreshFinished runs either way.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.Cache
import com.dorderio.app.utilities.toastError
import common.PostComparator
import model.ScheduledPost

internal class FetchPostsHandler(
    private val schedule: Schedule,
    private val callback: ((Boolean) -> Unit)?
) : (Set<ScheduledPost>?) -> Unit {

    override fun invoke(updatedPostIds: Set<ScheduledPost>?) {
        if (updatedPostIds == null) {
            schedule.toastError()

            callback?.invoke(false)
        } else {
            Cache.scheduledPosts = updatedPostIds.toMutableList().also {
                if (it.size > 1)
                    it.sortWith(PostComparator())
            }

            schedule.reloadItems()

            schedule.refreshAdapter()

            callback?.invoke(true)
        }

        schedule.onRefreshFinished()
    }
}
