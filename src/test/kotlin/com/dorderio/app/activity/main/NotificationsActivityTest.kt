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
        val user = server.addUser("inbox${System.nanoTime()}@example.com", "secret1")
        signIn(user)
        server.addNotification(user, JSONObject().put("type", "USER").put("user_id", "77").put("user_name", "Bob Baker")
            .put("is_friend_request", true).put("requires_action", true).put("request_id", "r1").put("auth_key", "k1"))

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.onOptionsItemSelected(org.robolectric.fakes.RoboMenuItem(R.id.notifications))
        val activity = Robolectric.buildActivity(NotificationsActivity::class.java, org.robolectric.Shadows.shadowOf(main).nextStartedActivity).setup().get()
        val list = activity.findViewById<ViewGroup>(R.id.rv)
        waitFor("the request") { list.findViewById<View>(R.id.bAccept) != null }
        list.findViewById<View>(R.id.bAccept).performClick()

        waitFor("the approval on the server") { "r1" in server.approved }
        assertEquals(listOf("r1"), server.approved.filter { it == "r1" })
        waitFor("the inbox without the request") { list.findViewById<View>(R.id.bAccept) == null }
    }

    // Declining a follow request hides the progress dialog once the server has answered.
    @Test
    fun aDeclinedFollowRequestLeavesNoProgressShowing() {
        val user = server.addUser("decline${System.nanoTime()}@example.com", "secret1")
        signIn(user)
        server.addNotification(user, JSONObject().put("type", "USER").put("user_id", "78").put("user_name", "Cara Cole")
            .put("is_friend_request", true).put("requires_action", true).put("request_id", "r2").put("auth_key", "k2"))

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.onOptionsItemSelected(org.robolectric.fakes.RoboMenuItem(R.id.notifications))
        val activity = Robolectric.buildActivity(NotificationsActivity::class.java, org.robolectric.Shadows.shadowOf(main).nextStartedActivity).setup().get()
        val list = activity.findViewById<ViewGroup>(R.id.rv)
        waitFor("the request") { list.findViewById<View>(R.id.bDecline) != null }
        list.findViewById<View>(R.id.bDecline).performClick()

        waitFor("the decline on the server") { server.received.any { "friends/authorisea" in it.path } }
        waitFor("no progress showing") { activity.isIdle }
    }
}
