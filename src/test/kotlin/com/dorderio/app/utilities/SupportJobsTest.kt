package com.dorderio.app.utilities

import android.widget.EditText
import com.dorderio.app.activity.main.SettingsActivity
import com.dorderio.core.base.prefs
import com.dorderio.menus.R
import com.dorderio.standin.server.StandInServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.rm3l.maoni.ui.MaoniActivity

/** J56: contact support sends a ticket that the server stores. */
@RunWith(RobolectricTestRunner::class)
class SupportJobsTest {

    private lateinit var server: StandInServer

    @Before
    fun signIn() {
        // A new server per test means server.received holds only this test's requests, so the
        // lookups at the end cannot match an earlier test's ticket.
        server = StandInServer.start()
        val user = server.addUser("ann@example.com", "secret-1", "Ann", "Lee")
        // The edit uses commit rather than apply, so the values are on disk before the settings
        // screen reads them.
        prefs().edit().putString("user_token", user.token).putString("user_hash", user.hash)
            .putString("user_email", user.email).commit()
    }

    @After
    fun stopServer() {
        server.stop()
        System.clearProperty("dorderio.server")
    }

    /**
     * Polls done and idles the main looper between checks, so callbacks posted from the server's
     * threads run. check throws IllegalStateException("timed out") once 10 000 ms have passed
     * without done becoming true.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    @Test
    fun aSupportTicketIsStored() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

        settings.showFeedbackFormAppendingData(Support.LIVE_BUG)
        // peekNextStartedActivity leaves the intent in the queue, so nextStartedActivity below can
        // still take it and build the form from it.
        waitFor { shadowOf(settings).peekNextStartedActivity()?.component?.className == MaoniActivity::class.java.name }

        val form = Robolectric.buildActivity(MaoniActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        val comment = "The export button does nothing when I tap it on the second page of my menu."
        form.findViewById<EditText>(R.id.maoni_content).setText(comment)
        form.findViewById<android.view.View>(R.id.maoni_fab).performClick()

        // The upload is asynchronous. The ticket is read only after a request whose path ends in
        // inkive/createticket has reached the server.
        waitFor { server.received.any { it.path.endsWith("inkive/createticket") } }
        // first picks the earliest matching request. Its raw body bytes are decoded as a JSON
        // object.
        val ticket = JSONObject(String(server.received.first { it.path.endsWith("inkive/createticket") }.body))
        assertTrue(ticket.getString("comment").contains(comment))
        assertEquals("ann@example.com", ticket.getString("email"))
    }
}
