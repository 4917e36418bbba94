package com.dorderio.app.fragments

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.Screen
import com.dorderio.app.activity.FabContainerActivity
import com.dorderio.app.activity.UnlockSchedulerActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.widget.Action
import com.dorderio.core.base.prefs
import com.dorderio.core.fragment.ListDialogFragment
import com.dorderio.menus.R
import com.dorderio.standin.StandInServerTest
import com.dorderio.standin.server.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** J44: my posts (Screen.SCHEDULE) for a signed-in free user. */
@RunWith(RobolectricTestRunner::class)
class ScheduleTest : StandInServerTest() {
    private lateinit var user: StandInServer.User

    @Before
    fun signInFreeUser() {
        user = server.addUser("poster${System.nanoTime()}@example.com", "secret123")
        prefs().edit().putString("user_token", user.token).putString("user_hash", user.hash).putLong("user_id", user.id).commit()
        Cache.scheduledPosts = null
    }

    private fun openSchedule(): FabContainerActivity {
        val activity = Robolectric.buildActivity(FabContainerActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().replace(R.id.container, Screen.SCHEDULE.create()).commitNow()
        return activity
    }

    @Test
    fun aFreeUserWithoutPostsMeetsTheSchedulerLock() {
        val activity = openSchedule()
        waitFor("the unlock screen") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val next = shadowOf(activity).nextStartedActivityForResult
        assertEquals(UnlockSchedulerActivity::class.java.name, next.intent.component?.className)
        assertEquals(6003, next.requestCode)
    }

    @Test
    fun aPostTheServerHoldsIsListedAndDeleted() {
        val tomorrow = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(System.currentTimeMillis() / 60_000 * 60_000 + 86_400_000L))
        val id = server.addPost(user, "Fresh bread at 7")
        server.post(id)!!.put("schedule_time", tomorrow).put("network", "facebook").put("target_id", "p1").put("target_name", "Bakery")

        val activity = openSchedule()
        val list = activity.findViewById<RecyclerView>(R.id.rv)
        waitFor("the post") { "Fresh bread at 7" in list.texts() }

        val row = (0 until list.childCount).map { list.getChildAt(it) }.first { "Fresh bread at 7" in it.texts() }
        row.findViewById<View>(R.id.bMore).performClick()
        ShadowLooper.idleMainLooper()
        @Suppress("UNCHECKED_CAST")
        val options = activity.supportFragmentManager.fragments.last() as ListDialogFragment<Action>
        options.onItemClick(options.requireView(), options.items.indexOf(Action.DELETE_POST))
        waitFor("the delete question") { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        waitFor("the post to be gone from the server") { server.post(id) == null }
        waitFor("the list without it") { "Fresh bread at 7" !in list.texts() }
        assertFalse("Fresh bread at 7" in list.texts())
    }
}
