/*
 * Checks how the home tools screen follows PDF jobs whose states are stored in user preferences as
 * JSON ProcessingStatus records. The store and stored helpers convert through gson, so a test can
 * plant a state and then read back whether the screen set notified. waitPoll moves the main looper
 * forward by PdfEditingEntryPoint.pollDelay, and that is what lets the screen's next check run.
 * The first test lets PdfImportService record a failure itself, while the second plants each state
 * by hand and steps forward one interval at a time.
 */
package com.dorderio.app.fragments

import android.content.Intent
import android.os.Looper
import com.dorderio.app.network.PdfImportService
import org.robolectric.RuntimeEnvironment
import com.dorderio.app.Screen
import com.dorderio.app.activity.FabContainerActivity
import com.dorderio.app.fragments.tour.PdfEditingEntryPoint
import com.dorderio.app.model.ProcessingStatus
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.base.gson
import com.dorderio.menus.R
import com.dorderio.standin.StandInServerTest
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** J51: the PDF services store their jobs' states; the tools screen checks them until done, tells the user once, then stops. */
@RunWith(RobolectricTestRunner::class)
class PdfStatusPollingTest : StandInServerTest() {
    /**
     * commit() writes synchronously, so the screen's next check already reads the new state.
     */
    private fun store(key: String, status: ProcessingStatus) = userPrefs().edit().putString(key, gson.toJson(status)).commit()
    private fun stored(key: String) = gson.fromJson(userPrefs().getString(key, null), ProcessingStatus::class.java)
    /**
     * Idles the main looper for one poll interval, so a check posted with that delay gets to run.
     */
    private fun waitPoll() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PdfEditingEntryPoint.pollDelay))

    @Test
    fun theEndOfAnImportTheServiceRanIsToldOnTheToolsScreen() {
        // nanoTime gives each run its own address, so the new user does not collide with one
        // already on the server.
        signIn(server.addUser("pdf${System.nanoTime()}@example.com", "secret1"))
        // What PdfImportActivity starts: an import of a PDF the server does not hold, so it fails.
        val import = Intent(RuntimeEnvironment.getApplication(), PdfImportService::class.java).putExtra("item", server.url + "files/gone.pdf")
        // Calling onStartCommand directly runs the import inside the test instead of only queueing
        // a start request.
        Robolectric.buildService(PdfImportService::class.java, import).create().get().onStartCommand(import, 0, 1)
        // The key can be absent while the import is still running, so the let guards the parse;
        // only STATE_FAILED ends the wait.
        waitFor("the import's end") { userPrefs().getString("prefsKeyPdfImportStatus", null)?.let { stored("prefsKeyPdfImportStatus").state } == ProcessingStatus.STATE_FAILED }

        val activity = Robolectric.buildActivity(FabContainerActivity::class.java).setup().get()
        // The tools screen opens only after the failure is stored, so its first check already sees
        // a finished job.
        activity.supportFragmentManager.beginTransaction().replace(R.id.container, Screen.HOME_TOOLS.create()).commitNow()
        // A count of exactly one shows the failure was announced a single time.
        waitFor("the notice") { ShadowToast.shownToastCount() == 1 }
        assertEquals(activity.getString(R.string.unfortunately_an_error_has_occurred_please_try_again_etc), ShadowToast.getTextOfLatestToast())
        // The screen records that it told the user by writing notified back into the stored
        // status.
        assertTrue(stored("prefsKeyPdfImportStatus").notified)
    }

    @Test
    fun aRunningImportIsCheckedUntilItIsDoneAndTheUserIsToldOnce() {
        // This status has only a path and keeps its default state, which the asserts below treat
        // as not yet done.
        store("prefsKeyPdfImportStatus", ProcessingStatus(path = "Report.pdf"))
        val activity = Robolectric.buildActivity(FabContainerActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().replace(R.id.container, Screen.HOME_TOOLS.create()).commitNow()
        // Runs the screen's first posted work before any poll interval is stepped.
        ShadowLooper.idleMainLooper()
        waitPoll()
        // No toast while the job is not done.
        assertEquals(0, ShadowToast.shownToastCount())

        // The import finishes: the next check tells the user and marks it told.
        store("prefsKeyPdfImportStatus", ProcessingStatus(path = "Report.pdf", state = ProcessingStatus.STATE_DONE))
        // One more interval lets the check see STATE_DONE.
        waitPoll()
        assertEquals(activity.getString(R.string.done), ShadowToast.getTextOfLatestToast())
        assertTrue(stored("prefsKeyPdfImportStatus").notified)

        // Checking has stopped: a later result waits for the next visit to the screen.
        store("prefsKeyConvertStatus", ProcessingStatus(state = ProcessingStatus.STATE_FAILED))
        // Two full intervals pass with no new toast, which shows that polling ended after the done
        // result.
        waitPoll(); waitPoll()
        assertEquals(1, ShadowToast.shownToastCount())
        // notified stays false, so the convert result is still waiting to be announced.
        assertFalse(stored("prefsKeyConvertStatus").notified)
    }
}
