/*
 * Drives the path from the inbox to a profile. A signed-in user gets a friend-request notification
 * from a second user, who owns one public and one private design. The picture in the inbox row is
 * tapped, and the intent it records is used to build ProfileActivity. The profile's container must
 * hold a FriendProjects fragment for that user, and it must list only the public design. A second
 * test builds ProfileActivity with no user in its intent and expects it to be finishing straight
 * after setup.
 */
package com.dorderio.app.activity.main

import android.view.View
import android.view.ViewGroup
import com.dorderio.app.fragments.FriendProjects
import com.dorderio.menus.R
import com.dorderio.standin.StandInServerTest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J16: another user's picture in the inbox opens their profile, which lists their public projects; without a user it closes. */
@RunWith(RobolectricTestRunner::class)
class ProfileActivityTest : StandInServerTest() {
    @Test
    fun aPictureInTheInboxOpensThatUsersPublicProjects() {
        // System.nanoTime() keeps each address distinct, so repeated runs do not reuse an existing
        // account.
        val user = server.addUser("viewer${System.nanoTime()}@example.com", "secret123")
        signIn(user)
        val friend = server.addUser("friend${System.nanoTime()}@example.com", "secret123")
        // Only this design is marked public. The one below keeps the server's default, and the
        // last assertion expects it to be left out of the list.
        server.addDesign(friend, "Open day poster").put("is_public", true)
        server.addDesign(friend, "Private draft")
        // The sender is named by user_id as a string, and that id is the one the opened fragment
        // must hold as friendId.
        server.addNotification(user, JSONObject().put("type", "request").put("user_id", friend.id.toString()).put("user_name", "Fran Friend")
            .put("is_friend_request", true).put("requires_action", true).put("request_id", "r9").put("auth_key", "k9"))

        val inbox = Robolectric.buildActivity(NotificationsActivity::class.java).setup().get()
        val rows = inbox.findViewById<ViewGroup>(R.id.rv)
        // The inbox fills its rows after setup, so the picture view exists only once the
        // notification is shown. Clicking before then would fail on a null view.
        waitFor("the notification") { rows.findViewById<View>(R.id.ivProfilePicture) != null }
        rows.findViewById<View>(R.id.ivProfilePicture).performClick()
        // Under Robolectric the click only records the intent, so the profile screen is built from
        // that intent by hand.
        val opened = shadowOf(inbox).nextStartedActivity

        val profile = Robolectric.buildActivity(ProfileActivity::class.java, opened).setup().get()
        val shown = profile.supportFragmentManager.findFragmentById(R.id.container) as FriendProjects
        assertEquals(friend.id, shown.friendId)
        waitFor("the friend's projects") { "Open day poster" in profile.findViewById<View>(R.id.container).texts() }
        assertTrue("Private draft" !in profile.findViewById<View>(R.id.container).texts())
    }

    @Test
    fun profileWithoutAUserCloses() {
        val activity = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        assertTrue(activity.isFinishing)
    }
}
