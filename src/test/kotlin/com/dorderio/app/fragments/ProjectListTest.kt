package com.dorderio.app.fragments

import com.dorderio.standin.StandInServerTest
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.Screen
import com.dorderio.app.utilities.companyId
import com.dorderio.app.widget.Action
import com.dorderio.core.fragment.ListDialogFragment
import com.dorderio.menus.R
import com.dorderio.standin.server.StandInServer
import config.ApiEndpoint
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.net.HttpURLConnection
import java.net.URL

/**
 * J17-J19: a signed-in free user's projects (UserProjects, the screen the projects tab shows) list
 * the designs the stand-in server holds; the options of one rename it; another is deleted.
 */
@RunWith(RobolectricTestRunner::class)
class ProjectListTest : StandInServerTest() {
    private lateinit var user: StandInServer.User

    @Before
    fun signInFreeUser() {
        user = server.addUser("user${System.nanoTime()}@example.com", "secret123")
        signIn(user)
    }

    /** A design the user made earlier, stored on the server by the designs API. */
    private fun design(name: String): JSONObject {
        val created = api("POST", "brand/companies/${companyId()}/designs", JSONObject().put("format", 1))
        return api("PATCH", "brand/companies/${companyId()}/designs/${created.getString("encoded_id")}", JSONObject().put("name", name))
    }

    /** A call of the user's on the server API, as the app or the web editor makes it. */
    private fun api(method: String, path: String, body: JSONObject): JSONObject {
        val connection = URL(server.url + "api/" + path).openConnection() as HttpURLConnection
        connection.requestMethod = if (method == "PATCH") "PUT" else method
        connection.setRequestProperty("Cookie", "user_token=${user.token}; user_hash=${user.hash}")
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }

    private fun serverDesigns(): JSONArray {
        val connection = URL(server.url + "api/brand/companies/${companyId()}/designs").openConnection() as HttpURLConnection
        connection.setRequestProperty("Cookie", "user_token=${user.token}; user_hash=${user.hash}")
        return JSONArray(connection.inputStream.bufferedReader().readText())
    }

    private lateinit var activity: com.dorderio.app.activity.main.MainActivity
    private lateinit var list: RecyclerView

    /** The projects tab (the first tab) of the main screen the launcher opens, once it lists [titles]. */
    private fun projectsTab(vararg titles: String) {
        val landing = Robolectric.buildActivity(com.dorderio.app.LandingActivity::class.java).setup().get()
        waitFor("the main screen") { landing.isFinishing }
        activity = Robolectric.buildActivity(com.dorderio.app.activity.main.MainActivity::class.java, org.robolectric.Shadows.shadowOf(landing).nextStartedActivity).setup().get()
        activity.findViewById<com.aurelhubert.ahbottomnavigation.AHBottomNavigation>(R.id.bottomNavigation).getViewAtPosition(0).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(activity.currentFragment is UserProjects)
        list = activity.findViewById(R.id.rv)
        waitFor("the projects") { list.texts().containsAll(titles.toList()) }
    }

    /** The options of a project (long press). */
    private fun openOptions(title: String) {
        val row = (0 until list.childCount).map { list.getChildAt(it) }.first { title in it.texts() }
        row.performLongClick()
        ShadowLooper.idleMainLooper()
    }

    /** Taps [action]'s row in the options of [title]. */
    private fun pick(title: String, action: Action) {
        openOptions(title)
        @Suppress("UNCHECKED_CAST")
        val menu = activity.supportFragmentManager.fragments.last() as ListDialogFragment<Any>
        val rows = menu.requireView().findViewById<android.widget.ListView>(R.id.lv)
        val at = menu.items.indexOf(action)
        rows.performItemClick(rows.adapter.getView(at, null, rows), at, at.toLong())
        ShadowLooper.idleMainLooper()
    }

    /** Whether the projects list shows its progress: a load or a move still waits for the server's reply. */
    private fun loading() = activity.currentFragment!!.requireView().let { v ->
        v.findViewById<View?>(R.id.progressMain)?.visibility == View.VISIBLE || v.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout?>(R.id.srl)?.isRefreshing == true
    }

    private fun answerYes() {
        waitFor("the question") { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun projectsOfTheServerAreListedRenamedAndDeleted() {
        design("Summer sale")
        design("Old flyer")
        projectsTab("Summer sale", "Old flyer")

        // Rename: the options of a project hold its name; leaving the field saves it.
        openOptions("Summer sale")
        val options = activity.supportFragmentManager.fragments.last()
        val name = options.requireView().findViewById<TextView>(R.id.etProjectName)
        assertEquals("Summer sale", name.text.toString())
        name.requestFocus()
        name.text = "Winter sale"
        name.clearFocus()
        waitFor("the new name on the server") { serverDesigns().let { a -> (0 until a.length()).any { a.getJSONObject(it).getString("name") == "Winter sale" } } }
        waitFor("the new name in the list") { "Winter sale" in list.texts() }

        // Schedule: a free user's scheduler is locked: its row says so, and its unlock screen opens.
        openOptions("Old flyer")
        val menu = activity.supportFragmentManager.fragments.last() as ListDialogFragment<*>
        val rows = menu.requireView().findViewById<android.widget.ListView>(R.id.lv)
        assertEquals(listOf(activity.getString(R.string.schedule_post)), rows.adapter.getView(menu.items.indexOf(Action.SCHEDULE), null, rows).texts())
        pick("Old flyer", Action.SCHEDULE)
        assertEquals("com.dorderio.app.activity.UnlockSchedulerActivity", org.robolectric.Shadows.shadowOf(activity).nextStartedActivity.component?.className)

        // Delete: the options' delete action asks first; yes deletes the design on the server.
        pick("Old flyer", Action.DELETE)
        answerYes()
        waitFor("the design to be gone") { serverDesigns().let { a -> (0 until a.length()).none { a.getJSONObject(it).getString("name") == "Old flyer" } } }
        waitFor("the list without it") { "Old flyer" !in list.texts() }
        assertTrue("Winter sale" in list.texts() || serverDesigns().length() == 1)
        assertFalse("Old flyer" in list.texts())
    }

    // J19: a co-creator archives a shared design: their own permission goes, the design stays its owner's
    @Test
    fun aCoCreatorArchivesASharedDesign() {
        val owner = server.addUser("owner${System.nanoTime()}@example.com", "secret123")
        val shared = server.addDesign(owner, "Team menu")
        shared.getJSONArray("permissions").put(JSONObject().put("id", 9001).put("user_id", user.id))
        projectsTab("Team menu")

        pick("Team menu", Action.DELETE)
        answerYes()
        waitFor("the permission to be gone") { shared.getJSONArray("permissions").length() == 0 }
        waitFor("the list without it") { "Team menu" !in list.texts() }
        assertTrue(server.designsOf(owner).any { it.getString("name") == "Team menu" })
    }

    // J17: the projects tab shows the workspace's folders above its projects; one is renamed, one removed, a tapped one lists its designs, back returns to the top, and a design dropped on a folder moves there
    @Test
    fun theProjectsTabShowsTheFoldersAndAFolderListsItsDesigns() {
        val folder = api("POST", "brand/companies/${companyId()}/folders", JSONObject().put("name", "Menus")).getLong("id")
        api("POST", "brand/companies/${companyId()}/folders", JSONObject().put("name", "Old"))
        api("PATCH", "brand/companies/${companyId()}/designs/${design("Lunch menu").getString("encoded_id")}", JSONObject().put("folder", folder))
        design("Poster")
        projectsTab("Poster")
        assertFalse("Lunch menu" in list.texts())
        val folders = activity.currentFragment!!.childFragmentManager.fragments.filterIsInstance<ProjectFolders>().single()
        val rows = folders.getRecyclerView()
        fun row(name: String) = (0 until rows.childCount).map { rows.getChildAt(it) }.first { name in it.texts() }
        waitFor("the folders") { rows.texts().containsAll(listOf("Menus", "Old")) }

        // A folder's options (long press): its name is edited in place, and another is removed
        row("Menus").performLongClick()
        org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.edit_name, 0)
        row("Menus").findViewById<android.widget.EditText>(R.id.etName).apply { setText("Dinner menus"); onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE) }
        waitFor("the new name on the server") { server.brandAssets("folders").any { it.optString("name") == "Dinner menus" } }
        row("Old").performLongClick()
        org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.delete, 0)
        answerYes()
        waitFor("the folder removed on the server") { server.brandAssets("folders").none { it.optString("name") == "Old" } }

        row("Dinner menus").performClick()
        waitFor("the folder's designs") { "Lunch menu" in list.texts() && "Poster" !in list.texts() }

        // Back returns to the top list (reloaded from the server), where a design dragged onto a folder moves into it
        activity.onBackPressed()
        waitFor("the top list") { "Poster" in list.texts() && "Lunch menu" !in list.texts() && !loading() }
        assertFalse(activity.isFinishing)
        val poster = (activity.currentFragment as UserProjects).items.first { (it as? com.dorderio.app.model.Project)?.title == "Poster" }
        for (action in listOf(android.view.DragEvent.ACTION_DRAG_STARTED, android.view.DragEvent.ACTION_DROP))
            row("Dinner menus").dispatchDragEvent(org.robolectric.shadows.DragEventBuilder.newBuilder().setAction(action).setLocalState(poster).build())
        waitFor("the design in the folder") { server.designsOf(user).single { it.getString("name") == "Poster" }.optLong("folder") == folder }
        waitFor("the move's reply") { "Poster" !in list.texts() && !loading() }
        assertEquals(activity.getString(R.string.finished), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
    }

    // J17: after a folder is removed from the projects tab, a tap on the last folder row opens that folder
    @Test
    fun aTapOnTheLastFolderAfterAnotherIsRemovedOpensIt() {
        api("POST", "brand/companies/${companyId()}/folders", JSONObject().put("name", "Old"))
        api("POST", "brand/companies/${companyId()}/folders", JSONObject().put("name", "Menus"))
        val flyers = api("POST", "brand/companies/${companyId()}/folders", JSONObject().put("name", "Flyers")).getLong("id")
        api("PATCH", "brand/companies/${companyId()}/designs/${design("Spring flyer").getString("encoded_id")}", JSONObject().put("folder", flyers))
        design("Poster")
        projectsTab("Poster")
        val rows = activity.currentFragment!!.childFragmentManager.fragments.filterIsInstance<ProjectFolders>().single().getRecyclerView()
        waitFor("the folders") { rows.texts().containsAll(listOf("Old", "Menus", "Flyers")) }

        (0 until rows.childCount).map { rows.getChildAt(it) }.first { "Old" in it.texts() }.performLongClick()
        org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.delete, 0)
        answerYes()
        waitFor("the list without it") { "Old" !in rows.texts() && rows.childCount == 2 }

        val last = rows.getChildAt(rows.childCount - 1)
        assertTrue("Flyers" in last.texts())
        last.performClick()
        waitFor("the folder's designs") { "Spring flyer" in list.texts() && "Poster" !in list.texts() }
    }
}
