package com.dorderio.app.activity.main

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dorderio.menus.R
import com.dorderio.standin.StandInServerTest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** J50: a follow request (a USER item) is listed in the inbox from the main screen's menu, approved, and the server records it. */
@RunWith(RobolectricTestRunner::class)
class NotificationsActivityTest : StandInServerTest() {

    @Test
    fun anApprovedFollowRequestIsRecordedByTheServer() {
        val list = inboxWithFollowRequest("inbox", "77", "Bob Baker", "r1").findViewById<ViewGroup>(R.id.rv)
        waitFor("the request") { list.findViewById<View>(R.id.bAccept) != null }
        list.findViewById<View>(R.id.bAccept).performClick()

        waitFor("the approval on the server") { "r1" in server.approved }
        assertEquals(listOf("r1"), server.approved.filter { it == "r1" })
        waitFor("the inbox without the request") { list.findViewById<View>(R.id.bAccept) == null }
    }

    // Declining a follow request hides the progress dialog once the server has answered.
    @Test
    fun aDeclinedFollowRequestLeavesNoProgressShowing() {
        val activity = inboxWithFollowRequest("decline", "78", "Cara Cole", "r2")
        val list = activity.findViewById<ViewGroup>(R.id.rv)
        waitFor("the request") { list.findViewById<View>(R.id.bDecline) != null }
        list.findViewById<View>(R.id.bDecline).performClick()

        waitFor("the decline on the server") { server.received.any { "friends/authorisea" in it.path } }
        waitFor("no progress showing") { activity.isIdle }
    }

    // A failed PDF import in the inbox offers to send the PDF to support; the mail goes to support's address.
    @Test
    fun aFailedPdfImportsMailIsAddressedToSupport() {
        val inbox = inboxWith("failedpdf", JSONObject().put("type", "doc").put("action", "failed").put("project_id", "42"), "pdf")
        val list = inbox.findViewById<ViewGroup>(R.id.rv)
        waitFor("the failed import") { list.findViewById<TextView>(R.id.tvNotification) != null }
        val row = list.findViewById<TextView>(R.id.tvNotification)
        (row.text as android.text.Spanned).let { it.getSpans(0, it.length, android.text.style.ClickableSpan::class.java).single().onClick(row) }

        val offer = Robolectric.buildActivity(com.dorderio.app.activity.SendPdfActivity::class.java, org.robolectric.Shadows.shadowOf(inbox).nextStartedActivity).setup().get()
        offer.findViewById<View>(R.id.bSubmit).performClick()
        assertEquals("mailto:support@app.com", org.robolectric.Shadows.shadowOf(offer).nextStartedActivity.dataString)
    }

    /** The inbox, opened from the main screen's menu, of a new user whom [userName] asks to follow ([requestId]). */
    private fun inboxWithFollowRequest(emailPrefix: String, userId: String, userName: String, requestId: String): NotificationsActivity =
        inboxWith(emailPrefix, JSONObject().put("type", "USER").put("user_id", userId).put("user_name", userName)
            .put("is_friend_request", true).put("requires_action", true).put("request_id", requestId).put("auth_key", "k${requestId.removePrefix("r")}"))

    /** The inbox, opened from the main screen's menu, of a new user with [roles] who has the notification [item]. */
    private fun inboxWith(emailPrefix: String, item: JSONObject, vararg roles: String): NotificationsActivity {
        val user = server.addUser("$emailPrefix${System.nanoTime()}@example.com", "secret1")
        user.roles += roles
        signIn(user)
        server.addNotification(user, item)

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.onOptionsItemSelected(org.robolectric.fakes.RoboMenuItem(R.id.notifications))
        return Robolectric.buildActivity(NotificationsActivity::class.java, org.robolectric.Shadows.shadowOf(main).nextStartedActivity).setup().get()
    }
}
