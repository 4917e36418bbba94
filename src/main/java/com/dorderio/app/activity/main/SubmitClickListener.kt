/*
 * Handles the submit button on the schedule comparison screen. If any post is flagged in
 * useNewVersion, it sends every id of those posts to the editpost endpoint with regenerate_image
 * set to "1". On HTTP 200 it drops their cached images, posts a cmdPostScheduled event and
 * finishes with RESULT_OK. If no post is flagged, it flags every post, relabels the button and
 * refreshes.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import android.view.View
import com.dorderio.app.model.Event
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.jsonBody
import com.dorderio.app.utilities.showError
import com.dorderio.core.util.invalidateCache
import com.dorderio.core.util.toast
import com.dorderio.core.view.Button
import com.dorderio.menus.R
import model.ScheduledPost
import org.json.JSONArray
import org.json.JSONObject
import com.dorderio.menus.R.id as ViewIds

class SubmitClickListener(val activity: ProjectScheduleComparisonActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        val postsToRegenerate = ArrayList<ScheduledPost>()

        for ((i, post) in activity.scheduledPosts.withIndex()) {
            // useNewVersion is read by the same index as scheduledPosts, so it must have at least
            // as many entries.
            if (activity.useNewVersion[i])
                postsToRegenerate += post
        }

        if (postsToRegenerate.isNotEmpty()) {
            activity.showProgress(R.string.processing)

            val joParams = JSONObject().put("post_ids", JSONArray().apply {
                for (post in postsToRegenerate)
                    // Every value in each post's ids map is added, so two posts with two ids each
                    // send four ids.
                    for (id in post.ids.values)
                        put(id)
            }).put("regenerate_image", "1")

            FirestarterK<Any>(activity, "schedulepost/editpost", joParams.jsonBody()) {
                if (it.status == 200) {
                    activity.toast(R.string.finished)

                    // Clear the cache for all images
                    for (post in postsToRegenerate) {
                        // Cached images are cleared only after a 200 response, so a failed request
                        // leaves the cached images in place.
                        invalidateCache(post.designUrl)
                        invalidateCache(post.postUrl)
                    }

                    Event("cmdPostScheduled").post(0L)

                    activity.setResult(Activity.RESULT_OK)
                    activity.finish()
                } else if (activity.canShowError)
                    activity.showError()
            }
        } else {
            // With nothing flagged, a first tap flags every post, and the following refresh lets
            // the next tap take the request path.
            activity.findViewById<Button>(ViewIds.bSubmit).setText(R.string.done)

            for ((i, _) in activity.scheduledPosts.withIndex())
                activity.useNewVersion[i] = true

            activity.refresh()
        }
    }
}
