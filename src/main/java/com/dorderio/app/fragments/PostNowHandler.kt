/*
 * Handles the reply to posting immediately: progress is hidden first, then a 200 shows refreshing
 * and, if the fragment is still attached, refetches scheduled posts through FetchPostsHandler,
 * whose callback toasts on success. Other statuses show an error.
 */
package com.dorderio.app.fragments

import android.view.View
import com.dorderio.app.utilities.fetchScheduledPosts
import com.dorderio.app.utilities.toastError
import com.dorderio.app.network.AnyApiResponse as ApiResponse
import com.dorderio.core.util.isAttached

internal class PostNowHandler(val schedule: Schedule) : (ApiResponse) -> Unit {

    override fun invoke(response: ApiResponse) {
        schedule.setProgressVisibility(View.GONE)

        if (response.statusCode == 200) {
            schedule.showRefreshing()

            if (schedule.isAttached())
                fetchScheduledPosts(
                    schedule.lifecycleActivity,
                    false,
                    arrayOf(),
                    FetchPostsHandler(schedule, PostNowResultHandler(this))
                )
        } else
            schedule.toastError()
    }
}
