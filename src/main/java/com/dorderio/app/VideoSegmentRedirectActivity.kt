/*
 * Video-segment redirect activity without toolbar or tabs, with a gallery-access permission
 * message; handling a file records an analytics event, loads the intent's video under a loading
 * message and passes its URL and file on, nulls if absent.
 */
package com.dorderio.app

import com.dorderio.core.util.VideoProvider
import com.dorderio.menus.R

import com.dorderio.app.utilities.Analytics

class VideoSegmentRedirectActivity : VideoProjectRedirectActivity() {
    override val shouldShowToolbar = false

    override val shouldShowTabs = false

    override val permissionMessageRes = R.string.s_needs_access_to_your_gallery_for_you_to_use_your_videos

    override fun handleFile() {
        Analytics.track("Open video in acmeApp")

        VideoProvider.fromIntent(intent, this, R.string.loading, true) { video ->
            processVideo(video?.url, video?.file)
        }
    }
}
