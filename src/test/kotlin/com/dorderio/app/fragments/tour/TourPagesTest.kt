package com.dorderio.app.fragments.tour

import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.IntroTour
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.menus.R
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** J09: the tour pages — the intro is offered to a signed-out phone user; the bubble game keeps the best time. */
@RunWith(RobolectricTestRunner::class)
class TourPagesTest {
    @Test
    fun introIsOfferedAndAHitBubbleKeepsItsTime() {
        val activity = Robolectric.buildActivity(ContainerActivity::class.java).setup().get()
        val intro = Screen.TOUR_INTRO.create() as IntroTour
        activity.showScreen(intro)
        ShadowLooper.idleMainLooper()
        assertTrue(intro.isTourEnabled())
        assertTrue(intro.videoView != null)

        val game = Screen.BUBBLE_GAME.create() as BubbleGame
        activity.showScreen(game)
        ShadowLooper.idleMainLooper()
        val bubbles = game.requireView().findViewById<SeekBar>(R.id.sbBubbles)
        bubbles.progress = 3
        shadowOf(bubbles).onSeekBarChangeListener.onStopTrackingTouch(bubbles)
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS)

        val container = game.requireView().findViewById<FrameLayout>(R.id.container)
        // As many bubbles as asked, whatever the number of layout passes
        container.requestLayout()
        ShadowLooper.idleMainLooper()
        org.junit.Assert.assertEquals(3, container.childCount)
        assertTrue(game.targetIndex >= 0)
        container.getChildAt(game.targetIndex).performClick()
        ShadowLooper.idleMainLooper()

        assertTrue(userPrefs.getLong("prefsKeyTimeForBubbles3", -1L) >= 0L)
        assertTrue(game.requireView().findViewById<TextView>(R.id.tvTime).text.isNotEmpty())
    }
}
