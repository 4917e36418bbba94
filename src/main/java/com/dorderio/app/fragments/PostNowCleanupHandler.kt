/*
 * On a 200 reply, clears Cache.scheduledPosts and refreshes the Schedule screen; any other status
 * does nothing.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.Cache
import com.dorderio.app.network.AnyApiResponse as ApiResponse

internal class PostNowCleanupHandler(private val schedule: Schedule) : (ApiResponse) -> Unit {

    override fun invoke(response: ApiResponse) {
        if (response.statusCode == 200) {
            Cache.scheduledPosts = null

            schedule.refresh()
        }
    }
}
