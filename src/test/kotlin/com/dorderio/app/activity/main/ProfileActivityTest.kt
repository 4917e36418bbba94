package com.dorderio.app.activity.main

import com.dorderio.standin.StandInServerTest
import android.content.Intent
import org.robolectric.RuntimeEnvironment
import com.dorderio.app.fragments.FriendProjects
import com.dorderio.core.base.prefs
import com.dorderio.menus.R
import com.dorderio.standin.server.StandInServer
import config.ApiEndpoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** J16: another user's profile shows that user's projects; without a user it closes. */
@RunWith(RobolectricTestRunner::class)
class ProfileActivityTest : StandInServerTest() {
    @Test
    fun profileShowsTheOtherUsersProjects() {
        val user = server.addUser("viewer${System.nanoTime()}@example.com", "secret123")
        prefs().edit().putString("user_token", user.token).putString("user_hash", user.hash).putLong("user_id", user.id).commit()
        val friend = server.addUser("friend${System.nanoTime()}@example.com", "secret123")

        val intent = Intent(RuntimeEnvironment.getApplication(), ProfileActivity::class.java).putExtra("itemId", friend.id)
        val activity = Robolectric.buildActivity(ProfileActivity::class.java, intent).setup().get()

        val shown = activity.supportFragmentManager.findFragmentById(R.id.container) as FriendProjects
        assertEquals(friend.id, shown.friendId)
        for (i in 0 until 100) {
            ShadowLooper.idleMainLooper()
            if (server.received.any { it.path.contains("users/${friend.id}/designs") }) break
            Thread.sleep(20)
        }
        assertTrue(server.received.any { it.method == "GET" && it.path.contains("users/${friend.id}/designs") })
    }

    @Test
    fun profileWithoutAUserCloses() {
        val activity = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        assertTrue(activity.isFinishing)
    }
}
