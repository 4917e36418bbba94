package com.dorderio.app.fragments

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.fragment.app.FragmentActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.model.TeamMember
import com.dorderio.app.utilities.companyId
import com.dorderio.menus.R
import com.dorderio.standin.server.StandInServer
import com.dorderio.standin.StandInServerTest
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

/** J49: ticking a team member on the Team screen shares the design with them. */
@RunWith(RobolectricTestRunner::class)
class TeamTest : StandInServerTest() {
    private lateinit var user: StandInServer.User

    @Before
    fun start() {
        user = server.addUser("ann${System.nanoTime()}@example.com", "secret1")
        user.roles += "pro"
        user.companies.put(JSONObject().put("id", 600).put("name", "Ann's bakery"))
        signIn(user)
    }

    @After
    fun stop() {
        Cache.teamMembers.clear()
    }

    private fun boxes(v: View): List<CheckBox> = when {
        v is CheckBox && v.id == R.id.cbShared -> listOf(v)
        v is ViewGroup -> (0 until v.childCount).flatMap { boxes(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun waitFor(done: () -> Boolean) {
        for (i in 0 until 250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
    }

    private fun teamFor(design: JSONObject): Team {
        Cache.teamMembers[companyId()] = mutableListOf(TeamMember(7, companyId(), 55L, "Bob", "bob@example.com", null, true))
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val team = Team().apply { arguments = Bundle().apply { putString("argProject", design.toString()) } }
        activity.supportFragmentManager.beginTransaction().replace(android.R.id.content, team).commitNow()
        waitFor { boxes(team.requireView()).isNotEmpty() }
        return team
    }

    @Test
    fun aRefusedShareIsPutBackWithoutRemovingAnything() {
        // A design of someone else: the server refuses the permission
        val team = teamFor(server.addDesign(server.addUser("zed${System.nanoTime()}@example.com", "secret1"), "Their menu"))
        boxes(team.requireView()).single().performClick()
        waitFor { !boxes(team.requireView()).single().isChecked }
        assertTrue(!boxes(team.requireView()).single().isChecked)
        assertTrue(server.received.none { it.method == "DELETE" && it.path.contains("/permissions") })
    }

    @Test
    fun tickingAMemberSharesTheDesign() {
        val design = server.addDesign(user, "Lunch menu")
        val team = teamFor(design)

        val box = boxes(team.requireView()).single()
        assertTrue(!box.isChecked)
        box.performClick()

        waitFor { design.getJSONArray("permissions").length() > 0 }
        val permission = design.getJSONArray("permissions").getJSONObject(0) as JSONObject
        assertEquals(55L, permission.getLong("user"))
    }
}
