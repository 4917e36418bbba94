/*
 * Edits a post's caption through SchedulePostActivity. Each test starts with a newly signed-in
 * user. The post is created on the server and described to the activity by an item JSON that holds
 * its caption and its post_ids keyed by network. After the new caption is typed and saved, the
 * test idles the main looper until the activity finishes. It then checks the server's copy of the
 * post and the RESULT_OK result.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.dorderio.standin.server.StandInServer
import com.dorderio.standin.StandInServerTest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J44: the user edits the caption of a post the server holds. */
@RunWith(RobolectricTestRunner::class)
class SchedulePostActivityTest : StandInServerTest() {
    private lateinit var user: StandInServer.User

    @Before
    fun start() {
        user = server.addUser("ann${System.nanoTime()}@example.com", "secret1")
        signIn(user)
    }

    @Test
    fun editedCaptionIsSavedOnTheServer() {
        val id = server.addPost(user, "Old caption")
        // post_ids maps a network name to the post's id, given as a string.
        val item = JSONObject().put("caption", "Old caption").put("post_ids", JSONObject().put("facebook", id.toString()))
        val activity = Robolectric.buildActivity(SchedulePostActivity::class.java, Intent().putExtra("item", item.toString())).setup().get()

        assertEquals("Old caption", activity.captionField.text.toString())
        activity.captionField.setText("Fresh bread at 7")
        activity.saveButton.performClick()

        // This waits up to 250 rounds of 20 ms, about five seconds; the assertions run after the
        // loop whether or not the activity finished.
        for (i in 0 until 250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (activity.isFinishing) break
            Thread.sleep(20)
        }
        assertEquals("Fresh bread at 7", server.post(id)?.optString("caption"))
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }
}
