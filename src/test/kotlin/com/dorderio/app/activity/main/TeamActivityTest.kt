package com.dorderio.app.activity.main

import android.app.AlertDialog
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Cache
import com.dorderio.app.utilities.updateCompanies
import com.dorderio.menus.R
import com.dorderio.standin.StandInServerTest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** J48: the user invites two people to the team by e-mail and revokes one pending invite. */
@RunWith(RobolectricTestRunner::class)
class TeamActivityTest : StandInServerTest() {

    @After
    fun clear() {
        Cache.clear() // what signing out does
        Dorderio.company = null
    }

    private fun waitFor(done: () -> Boolean) {
        for (i in 0 until 250) {
            ShadowLooper.idleMainLooper()
            if (done()) return
            Thread.sleep(20)
        }
    }

    private fun invites() = server.received.filter { it.method == "POST" && it.path.endsWith("/memberships") }

    @Test
    fun invitesTwoAndRevokesOne() {
        val user = server.addUser("ann-team@example.com", "secret1")
        user.companies.put(JSONObject().put("id", 500).put("name", "Ann's bakery")) // the company the server has her in
        signIn(user)

        val activity = Robolectric.buildActivity(TeamActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rv)
        ShadowLooper.idleMainLooper()
        // A free user sees the upsell header and the invite form as the leading rows
        assertEquals(2, list.adapter!!.itemCount)
        activity.findViewById<TextView>(R.id.etEmails).text = "bob@example.com; carl@example.com"
        activity.findViewById<View>(R.id.bInvite).performClick()
        waitFor { invites().size == 2 }
        assertEquals(listOf("bob@example.com", "carl@example.com"),
            invites().map { JSONObject(String(it.body)).getJSONArray("details").getJSONObject(0).getString("content") })

        // The members the server holds, as the team's refresh loads them
        var loaded = false
        activity.updateCompanies { _, _, _ -> loaded = true }
        waitFor { loaded }
        activity.refreshData()
        ShadowLooper.idleMainLooper()
        list.measure(0, 0); list.layout(0, 0, 1080, 4000)
        assertEquals(4, list.adapter!!.itemCount)

        // Tapping a pending invite offers to contact or remove the invitee
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        waitFor { server.received.any { it.method == "DELETE" } }

        loaded = false
        activity.updateCompanies { _, _, _ -> loaded = true }
        waitFor { loaded }
        assertEquals(listOf("carl@example.com"), Cache.teamMembers[500L]!!.map { it.email })
    }
}
