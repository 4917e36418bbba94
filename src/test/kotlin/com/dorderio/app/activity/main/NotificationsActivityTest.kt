package com.dorderio.app.activity.main

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dorderio.core.base.prefs
import com.dorderio.menus.R
import com.dorderio.standin.StandInServerTest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** J50: a follow request in the inbox is approved, and the server records it. */
@RunWith(RobolectricTestRunner::class)
class NotificationsActivityTest : StandInServerTest() {

    @Test
    fun anApprovedFollowRequestIsRecordedByTheServer() {
        val user = server.addUser("inbox${System.nanoTime()}@example.com", "secret1")
        prefs().edit().putString("user_token", user.token).putString("user_hash", user.hash).commit()
        server.addNotification(user, JSONObject().put("type", "request").put("user_id", "77").put("user_name", "Bob Baker")
            .put("is_friend_request", true).put("requires_action", true).put("request_id", "r1").put("auth_key", "k1"))

        val activity = Robolectric.buildActivity(NotificationsActivity::class.java).setup().get()
        val list = activity.findViewById<ViewGroup>(R.id.rv)
        waitFor("the request") { list.findViewById<View>(R.id.bAccept) != null }
        list.findViewById<View>(R.id.bAccept).performClick()

        waitFor("the approval on the server") { "r1" in server.approved }
        assertEquals(listOf("r1"), server.approved.filter { it == "r1" })
        waitFor("the inbox without the request") { list.findViewById<View>(R.id.bAccept) == null }
    }
}
