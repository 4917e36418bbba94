/*
 * Checks how scheduled posts connect a design's pages to the editor and to the comparison screen.
 * The first test goes through MainActivity's tabs: the Schedule tab fills Cache.scheduledPosts,
 * and after that, tapping the design on the Projects tab must start DesignEditorActivity with the
 * scheduled page's id. The second test builds ProjectScheduleComparisonActivity directly from a
 * project and a schedule item whose post is older than the page. It checks both dates in the row,
 * applies the new version and submits, then inspects the editpost request and the post held by the
 * server.
 */
package com.dorderio.app.activity.main

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.dorderio.app.BottomTab
import com.dorderio.menus.R
import org.robolectric.Shadows.shadowOf
import com.dorderio.standin.StandInServerTest
import model.ScheduledPost
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ProjectScheduleComparisonActivityTest : StandInServerTest() {

    // J45: a design opened from the projects tab takes the pages its scheduled posts use to the editor, which checks them after a change.
    @Test
    fun aDesignWithScheduledPostsOpensWithTheirPages() {
        val user = server.addUser("pages${System.nanoTime()}@example.com", "secret123")
        user.roles += "ROLE_PRO"
        signIn(user)
        val design = server.addDesign(user, "Flyer")
        val page = design.getJSONArray("pages").getJSONObject(0).getLong("id")
        // The post is linked to the design's encoded id and to its first page, so that page is the
        // one the editor must receive.
        server.post(server.addPost(user, "Summer sale"))!!.put("project_id", design.getString("encoded_id")).put("page_id", page)
            .put("schedule_time", "2030-01-01 10:00:00").put("network", "facebook")

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The first tab's loads are answered before the user moves on
        waitFor("the first tab's loads") { server.received.any { it.path.endsWith("print/products") } || com.dorderio.app.model.Cache.printProducts.isNotEmpty() }
        // Ten passes of idling the main looper, each with a 20 ms sleep, give about 200 ms for
        // answers posted from other threads to settle before the tab switch.
        repeat(10) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
        val nav = main.findViewById<AHBottomNavigation>(R.id.bottomNavigation)
        nav.getViewAtPosition(BottomTab.SCHEDULE.displayedIndex).performClick()
        // The Schedule tab is visited only so that Cache.scheduledPosts is filled before the
        // design is opened from Projects.
        waitFor("the scheduled posts") { com.dorderio.app.model.Cache.scheduledPosts?.isNotEmpty() == true }
        nav.getViewAtPosition(BottomTab.PROJECTS.displayedIndex).performClick()
        ShadowLooper.idleMainLooper()
        // The cast fails at once if the Projects tab did not put UserProjects in front.
        val list = (main.currentFragment as com.dorderio.app.fragments.UserProjects).requireView().findViewById<RecyclerView>(R.id.rv)
        // The design's row is then taken from the list's child views by its text, because a
        // RecyclerView's children are only its bound rows.
        waitFor("the design") { "Flyer" in list.texts() }
        (0 until list.childCount).map { list.getChildAt(it) }.first { "Flyer" in it.texts() }.performClick()
        val editor = shadowOf(main).nextStartedActivity
        assertEquals(DesignEditorActivity::class.java.name, editor.component?.className)
        // One scheduled post on the design's first page gives exactly the one-element list [page]
        // in argScheduledPostIds.
        assertEquals(listOf(page), editor.getLongArrayExtra("argScheduledPostIds")!!.toList())
    }

    @Test
    fun theAffectedPostsAreListedAndUpdateRegeneratesThemOnTheServer() {
        val user = server.addUser("compare${System.nanoTime()}@example.com", "secret123")
        user.roles += "ROLE_PRO"
        signIn(user)
        val postId = server.addPost(user, "Summer sale")
        val project = server.addDesign(user, "Flyer")
        // The page's last_modified is in seconds. Here 1_700_000_000 s must appear in the row as
        // Date(1_700_000_000_000L), which is in milliseconds.
        val page = project.getJSONArray("pages").getJSONObject(0).put("last_modified", 1_700_000_000L)
        server.post(postId)!!.put("project_id", project.getString("encoded_id")).put("page_id", page.getLong("id"))
        // One post of the page as the schedule fetch gives it (its ids keyed by target and date).
        val posts = """[{"post_ids": [[{"second": "2026-12-20T10:00:00Z"}, "$postId"]], "project_id": "${project.getString("encoded_id")}", "page_id": ${page.getLong("id")},
            "caption": "Summer sale", "last_modified": 1690000000}]"""
        // The project is passed as a JSON string in argProject, and the schedule entries are
        // passed as a JSON string in item.
        val screen = Robolectric.buildActivity(ProjectScheduleComparisonActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ProjectScheduleComparisonActivity::class.java)
                .putExtra("argProject", project.toString()).putExtra("item", posts)).setup().get()
        // One idle lets the adapter bind its rows before they are looked up.
        ShadowLooper.idleMainLooper()

        val list = screen.findViewById<RecyclerView>(R.id.rv)
        // The post's row sits at adapter position 1, not 0, so something else comes before the
        // posts.
        val row = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals(ScheduledPost.FORMAT.format(Date(1_700_000_000_000L)), row.findViewById<TextView>(R.id.tvModifiedDesign).text.toString())
        // The post's date takes the same path as the page's: 1690000000 s from the item is
        // formatted as 1_690_000_000_000 ms with ScheduledPost.FORMAT.
        assertEquals(ScheduledPost.FORMAT.format(Date(1_690_000_000_000L)), row.findViewById<TextView>(R.id.tvModifiedPost).text.toString())
        // Before any choice is made, the submit button offers the update action.
        assertEquals(screen.getString(R.string.update_action), screen.findViewById<TextView>(R.id.bSubmit).text.toString())

        // Choosing the new version for the post: the row shows only the new design, the button reads "Done".
        row.findViewById<View>(R.id.bApply).performClick()
        ShadowLooper.idleMainLooper()
        // The holder is looked up again because the click may rebind the row to a new holder.
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.ivDesign).visibility)
        assertEquals(screen.getString(R.string.done), screen.findViewById<TextView>(R.id.bSubmit).text.toString())

        screen.findViewById<View>(R.id.bSubmit).performClick()
        // This waits up to 250 rounds of 20 ms, about five seconds, for the server's answer to
        // close the screen.
        for (i in 0 until 250) {
            ShadowLooper.idleMainLooper()
            if (screen.isFinishing) break // closed once the server answered
            Thread.sleep(20)
        }
        // The last editpost request is the one the Done button sent, and its body is parsed as
        // JSON.
        val sent = JSONObject(String(server.received.last { it.path.endsWith("schedulepost/editpost") }.body))
        assertEquals(postId.toString(), sent.getJSONArray("post_ids").getString(0))
        // regenerate_image is compared as the string "1", because it is read with getString.
        assertEquals("1", sent.getString("regenerate_image"))
        assertTrue(screen.isFinishing)
        // The post's image is now the page's current image
        assertEquals(page.getString("url"), server.post(postId)!!.getString("image_url"))
    }
}
