/*
 * Plays a looping-free intro video for one page of a tour and adapts the surrounding layout. The
 * video view is looked up once the activity exists, its margins are rescaled whenever the frame
 * image lays out, and the view reference is dropped when the view is destroyed. Playback starts
 * when the page becomes visible or resumes while visible, and stops when hidden or paused. Free
 * users see a different description on the first page, and tablets get fixed top and bottom
 * spacing on configuration changes.
 */
package com.dorderio.app.activity.main

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.VideoView
import com.dorderio.core.base.ScreenType
import com.dorderio.core.base.dimenPx as dimenPixels
import com.dorderio.core.base.formatString as getFormattedString
import com.dorderio.core.base.resourceByName as getIdentifier
import com.dorderio.core.base.resString as getString
import com.dorderio.core.base.appPackageName as packageName
import com.dorderio.app.Screen
import com.dorderio.app.utilities.isFreeUser
import com.dorderio.app.utilities.isLoggedIn
import com.dorderio.app.utilities.isTrialActive
import com.dorderio.core.fragment.TourPage
import com.dorderio.core.util.onLayout
import com.dorderio.core.util.toResourceName
import com.dorderio.menus.R
import com.dorderio.core.util.logThrowable
import androidx.core.net.toUri

class IntroTour : TourPage() {
    override val pageName = "Intro"
    override val screen: ScreenType = Screen.TOUR_INTRO
    override val layoutId: Int get() = R.layout.fragment_intro_tour
    /**
     * Null before onActivityCreated and after onDestroyView, in which case playVideo returns null
     * without doing anything.
     */
    var videoView: VideoView? = null

    /**
     * Falls back to the parent's content view when there is no view or no flBox in it.
     */
    override fun contentView(): View = view?.findViewById<View>(R.id.flBox) ?: super.contentView()

    // Returns the error if the page's video could not be started
    fun playVideo(): Throwable? = videoView?.run {
        try {
            // Name is pageName's resource form plus "_" and the one-based page number, so page
            // index 0 looks up the raw resource ending in "_1".
            val resId = (pageName.toResourceName() + "_" + (pageIndex + 1)).getIdentifier("raw")

            setVideoURI("android.resource://$packageName/$resId".toUri())
            start()
            null
        } catch (e: Throwable) {
            // The error is logged and returned instead of thrown, so callers may ignore it.
            logThrowable(6, e)
            e
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        videoView = view?.findViewById<View>(R.id.vv) as? VideoView

        // Scale the video margins to the laid-out size of the frame image
        view?.findViewById<View>(R.id.ivVideoFrame)?.onLayout(this) {
            val videoFrameWidth = R.dimen.intro_video_frame_width.dimenPixels
            val videoFrameHeight = R.dimen.intro_video_frame_height.dimenPixels

            // Margins scale by frame size: a 20 px left margin with a 400 px design width and an
            // 800 px laid-out width becomes 20 * 800 / 400 = 40; multiplying before dividing keeps
            // integer precision.
            videoView!!.run {
                (layoutParams as? ViewGroup.MarginLayoutParams)?.setMargins(
                    R.dimen.intro_video_margin_left.dimenPixels * this@onLayout.width / videoFrameWidth,
                    R.dimen.intro_video_margin_top.dimenPixels * this@onLayout.height / videoFrameHeight,
                    R.dimen.intro_video_margin_right.dimenPixels * this@onLayout.width / videoFrameWidth,
                    R.dimen.intro_video_margin_bottom.dimenPixels * this@onLayout.height / videoFrameHeight
                )

                requestLayout()
            }
        }

        // Only the first page for free users hides the divider and swaps in the formatted
        // description.
        if (pageIndex == 0 && isFreeUser()) {
            view?.findViewById<View>(R.id.vDivider)?.visibility = View.GONE

            (view?.findViewById<View>(R.id.tvDescription) as? TextView)?.text = R.string.create_s_for_free.getFormattedString(R.string.app_creation_name.getString())
        }
    }

    override fun onVisibilityChanged(visible: Boolean) {
        if (visible)
            playVideo()
        else
            videoView?.stopPlayback()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Horizontal padding is kept; only top and bottom are reset.
        if (isTablet) {
            contentView().setPadding(
                contentView().paddingLeft,
                R.dimen.intro_margin_top.dimenPixels,
                contentView().paddingRight,
                R.dimen.intro_margin_bottom.dimenPixels
            )
            view?.findViewById<View>(R.id.rlVideo)?.run {
                (layoutParams as ViewGroup.MarginLayoutParams).topMargin = R.dimen.intro_margin_top.dimenPixels

                requestLayout()
            }
        }
    }

    /**
     * Shown when logged out or on an active trial, and only while attached and not on a tablet.
     */
    override fun isTourEnabled() = (!isLoggedIn || isTrialActive) && isAdded && !isTablet

    override fun onRefresh() {}

    override fun onPause() {
        videoView?.stopPlayback()

        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        // Avoids starting video for a page the user cannot see.
        if (isVisibleToUser)
            playVideo()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the video view so it is not held past the fragment's view.
        videoView = null
    }
}
