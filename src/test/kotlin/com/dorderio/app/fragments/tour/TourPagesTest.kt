/*
 * Drives LandingActivity through its pager under Robolectric. Page 0 must be an IntroTour with the
 * tour enabled and its video set to the intro_1 raw resource. Page 1 is a BubbleGame: the test
 * picks three bubbles, taps the target, and expects a stored time and a shown time. The main
 * looper is idled after each step, because page changes, layout passes and clicks only take effect
 * once queued work runs. Closing the game has to put the pager back on item 0.
 */
package com.dorderio.app.fragments.tour

import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import com.dorderio.app.LandingActivity
import com.dorderio.app.activity.main.IntroTour
import com.dorderio.app.utilities.userPrefs
import com.dorderio.menus.R
import com.dorderio.standin.StandInServerTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** J09: the launcher shows a signed-out user the tour — the intro video, then the bubble game, which keeps the best time. */
@RunWith(RobolectricTestRunner::class)
class TourPagesTest : StandInServerTest() {
    @Test
    fun launcherTourPlaysTheIntroAndTheBubbleGameKeepsItsTime() {
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().visible().get()
        // One second of looper time lets the pages attach and the video be set before anything is
        // read from them.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val pager = landing.pager!!
        val intro = landing.screenFragments.get(0) as IntroTour
        assertTrue(intro.isTourEnabled())
        // The expected URI ends in "/" plus the numeric id of raw/intro_1, so the check compares
        // against that id and not against a file name.
        assertTrue(shadowOf(intro.videoView).videoURIString.endsWith("/" + landing.resources.getIdentifier("intro_1", "raw", landing.packageName)))

        pager.currentItem = 1
        ShadowLooper.idleMainLooper()
        val game = landing.screenFragments.get(1) as BubbleGame
        val bubbles = game.requireView().findViewById<SeekBar>(R.id.sbBubbles)
        bubbles.progress = 3
        // Setting progress does not run the game's reaction on its own. Calling
        // onStopTrackingTouch on the registered listener does, as the end of a real drag would.
        shadowOf(bubbles).onSeekBarChangeListener.onStopTrackingTouch(bubbles)
        val container = game.requireView().findViewById<FrameLayout>(R.id.container)
        // As many bubbles as asked, whatever the number of layout passes
        container.requestLayout()
        // Five seconds of looper time allows the bubbles to be placed after the layout request.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        assertEquals(3, container.childCount)
        // A negative targetIndex would mean no bubble was made the target, and getChildAt would
        // then find nothing to click.
        assertTrue(game.targetIndex >= 0)
        container.getChildAt(game.targetIndex).performClick()
        ShadowLooper.idleMainLooper()

        // The key ends in the bubble count 3. The default -1 marks a missing entry, so any stored
        // time of zero or more passes.
        assertTrue(userPrefs.getLong("prefsKeyTimeForBubbles3", -1L) >= 0L)
        assertTrue(game.requireView().findViewById<TextView>(R.id.tvTime).text.isNotEmpty())
        // Closing the game goes back to the intro
        game.requireView().findViewById<android.view.View>(R.id.bClose).performClick()
        assertEquals(0, pager.currentItem)
    }
}
