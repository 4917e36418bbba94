package com.dorderio.app.activity.main

import android.app.AlertDialog
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.DrawerItem
import com.dorderio.app.model.Cache
import com.dorderio.menus.R
import com.dorderio.standin.StandInServerTest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** J48: from the main screen's team item, a paid user invites two people by e-mail and revokes both pending invites (from the row's menu and its remove button). */
@RunWith(RobolectricTestRunner::class)
class TeamActivityTest : StandInServerTest() {

    @After
    fun clear() = Cache.teamMembers.clear()

    private fun invites() = server.received.filter { it.method == "POST" && it.path.endsWith("/memberships") }

    @Test
    fun invitesTwoAndRevokesOne() {
        val user = server.addUser("ann-team@example.com", "secret1")
        user.roles += "ROLE_PRO"
        user.companies.put(JSONObject().put("id", 500).put("name", "Ann's bakery"))
        signIn(user)

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.openDrawerItem(DrawerItem.TEAM, null)
        val activity = Robolectric.buildActivity(TeamActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rv)
        // The invite header and form lead the team's (empty) list
        waitFor("the team") { list.adapter!!.itemCount == 2 && activity.findViewById<View>(R.id.bInvite) != null }
        activity.findViewById<TextView>(R.id.etEmails).text = "bob@example.com; carl@example.com"
        activity.findViewById<View>(R.id.bInvite).performClick()
        waitFor("the invites") { invites().size == 2 }
        assertEquals(listOf("bob@example.com", "carl@example.com"),
            invites().map { JSONObject(String(it.body)).getJSONArray("details").getJSONObject(0).getString("content") })
        waitFor("the invitees in the list") { list.adapter!!.itemCount == 4 }

        // Tapping a pending invite offers to contact or remove the invitee
        list.measure(0, 0); list.layout(0, 0, 1080, 4000)
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        waitFor("the list without the revoked invite") { list.adapter!!.itemCount == 3 }
        assertEquals(listOf("carl@example.com"), Cache.teamMembers[500L]!!.map { it.email })

        // The remaining invitee's own remove button revokes that invite; the leading invite rows take no row taps
        list.measure(0, 0); list.layout(0, 0, 1080, 4000)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        list.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.bRemove).performClick()
        waitFor("the list without the second invite") { list.adapter!!.itemCount == 2 }
        assertEquals(emptyList<String>(), Cache.teamMembers[500L]!!.map { it.email })
    }
}
