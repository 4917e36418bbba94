/*
 * Checks the Team list in a design's settings against the test server. start signs in a paid user
 * who owns a company with one other member. teamFor goes from the projects tab through the
 * design's long-press options to ProjectSettingsActivity to reach the Team fragment. boxes
 * collects the share checkboxes, so with one member each test expects exactly one.
 * Cache.teamMembers outlives the activities and is cleared after each test.
 */
package com.dorderio.app.fragments

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ListView
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.activity.main.ProjectSettingsActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.widget.Action
import com.dorderio.core.fragment.ListDialogFragment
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

/** J49: a design's settings (from its options on the projects tab) list the team; ticking a member shares the design with them. */
@RunWith(RobolectricTestRunner::class)
class TeamTest : StandInServerTest() {
    private lateinit var user: StandInServer.User
    /**
     * nanoTime modulo 100,000 puts the id between 600 and 100,599. Two tests share an id only if
     * their times are equal modulo 100,000.
     */
    private val company = 600L + System.nanoTime() % 100_000 // each test its own team on the class's server

    @Before
    fun start() {
        user = server.addUser("ann${System.nanoTime()}@example.com", "secret1")
        user.roles += "ROLE_PRO"
        user.companies.put(JSONObject().put("id", company).put("name", "Ann's bakery"))
        signIn(user)
        // The second user is added as a member of the company, which gives the Team list one row
        // to tick.
        server.addMember(company, server.addUser("bob${System.nanoTime()}@example.com", "secret1", "Bob", "Baker"))
    }

    @After
    fun stop() {
        Cache.teamMembers.clear()
    }

    /**
     * Depth-first search of the view tree that keeps only checkboxes with id cbShared; any other
     * checkbox is skipped.
     */
    private fun boxes(v: View): List<CheckBox> = when {
        v is CheckBox && v.id == R.id.cbShared -> listOf(v)
        v is ViewGroup -> (0 until v.childCount).flatMap { boxes(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** A call of the user's on the server API, as the web editor makes it. */
    private fun api(method: String, path: String) = (java.net.URL(server.url + "api/" + path).openConnection() as java.net.HttpURLConnection).run {
        requestMethod = method
        // Sends the user's token and hash as cookies, without the app's session.
        setRequestProperty("Cookie", "user_token=${user.token}; user_hash=${user.hash}")
        // Reading responseCode sends the request and returns its status; the body is never read.
        responseCode
    }

    /** The Team list of [design]'s settings, opened from its options on the main screen's projects tab. */
    private fun teamFor(design: JSONObject): Team {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Position 0 of the bottom bar is clicked, and the current fragment is then cast to
        // UserProjects, which throws if another screen is showing.
        main.findViewById<com.aurelhubert.ahbottomnavigation.AHBottomNavigation>(R.id.bottomNavigation).getViewAtPosition(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val list = (main.currentFragment as UserProjects).requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rv)
        val title = design.getString("name")
        // The wait message names the current fragment, so a timeout shows which screen was up.
        waitFor("the design in " + main.currentFragment) { (0 until list.childCount).any { title in list.getChildAt(it).texts() } }
        (0 until list.childCount).map { list.getChildAt(it) }.first { title in it.texts() }.performLongClick()
        shadowOf(Looper.getMainLooper()).idle()
        @Suppress("UNCHECKED_CAST")
        val options = main.supportFragmentManager.fragments.last() as ListDialogFragment<Any>
        val rows = options.requireView().findViewById<ListView>(R.id.lv)
        val at = options.items.indexOf(Action.SETTINGS)
        // performItemClick needs a row view, so one is made from the adapter at the index of
        // SETTINGS.
        rows.performItemClick(rows.adapter.getView(at, null, rows), at, at.toLong())
        shadowOf(Looper.getMainLooper()).idle()
        // Settings is started without a result, and its intent is replayed into a real activity.
        val settings = Robolectric.buildActivity(ProjectSettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val team = settings.supportFragmentManager.fragments.filterIsInstance<Team>().single()
        // Waits until a member's checkbox exists, which needs the members to have loaded.
        waitFor("the team") { boxes(team.requireView()).isNotEmpty() }
        return team
    }

    @Test
    fun aRefusedShareIsPutBackWithoutRemovingAnything() {
        // A design deleted elsewhere meanwhile: the server refuses the permission
        val design = server.addDesign(user, "Old menu")
        val team = teamFor(design)
        // Deletes the design through the API after the Team list is already open, so the list
        // still shows it while the server no longer has it.
        api("DELETE", "brand/companies/$company/designs/" + design.getString("encoded_id"))
        boxes(team.requireView()).single().performClick()
        // After the click ticks the box, the box must go back to unchecked once the server refuses
        // the share.
        waitFor("the box put back") { !boxes(team.requireView()).single().isChecked }
        assertTrue(!boxes(team.requireView()).single().isChecked)
        // Putting the box back must not send any DELETE request to a permissions path.
        assertTrue(server.received.none { it.method == "DELETE" && it.path.contains("/permissions") })
    }

    @Test
    fun tickingAMemberSharesTheDesign() {
        val design = server.addDesign(user, "Lunch menu")
        val team = teamFor(design)

        val box = boxes(team.requireView()).single()
        assertTrue(!box.isChecked)
        box.performClick()

        // The server's design record gains a permissions entry once sharing succeeds.
        waitFor("the permission") { design.getJSONArray("permissions").length() > 0 }
        val permission = design.getJSONArray("permissions").getJSONObject(0) as JSONObject
        // The permission's user is the single cached member of this company.
        assertEquals(Cache.teamMembers[company]!!.single().userId, permission.getLong("user"))
    }
}
