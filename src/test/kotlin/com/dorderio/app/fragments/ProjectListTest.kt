package com.dorderio.app.fragments

import com.dorderio.standin.StandInServerTest
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.Screen
import com.dorderio.app.activity.FabContainerActivity
import com.dorderio.app.utilities.companyId
import com.dorderio.core.base.prefs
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
        prefs().edit().putString("user_token", user.token).putString("user_hash", user.hash).putLong("user_id", user.id).commit()
    }

    /** A design the user made earlier, stored on the server by the designs API. */
    private fun design(name: String): JSONObject {
        fun call(method: String, path: String, body: JSONObject): JSONObject {
            val connection = URL(server.url + "api/" + path).openConnection() as HttpURLConnection
            connection.requestMethod = if (method == "PATCH") "PUT" else method
            connection.setRequestProperty("Cookie", "user_token=${user.token}; user_hash=${user.hash}")
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            return JSONObject(connection.inputStream.bufferedReader().readText())
        }
        val created = call("POST", "brand/companies/${companyId()}/designs", JSONObject().put("format", 1))
        return call("PATCH", "brand/companies/${companyId()}/designs/${created.getString("encoded_id")}", JSONObject().put("name", name))
    }

    private fun serverDesigns(): JSONArray {
        val connection = URL(server.url + "api/brand/companies/${companyId()}/designs").openConnection() as HttpURLConnection
        connection.setRequestProperty("Cookie", "user_token=${user.token}; user_hash=${user.hash}")
        return JSONArray(connection.inputStream.bufferedReader().readText())
    }

    @Test
    fun projectsOfTheServerAreListedRenamedAndDeleted() {
        design("Summer sale")
        design("Old flyer")
        val activity = Robolectric.buildActivity(FabContainerActivity::class.java).setup().get()
        val projects = Screen.USER_PROJECTS.create() as UserProjects
        activity.supportFragmentManager.beginTransaction().replace(R.id.container, projects).commitNow()

        val list = activity.findViewById<RecyclerView>(R.id.rv)
        waitFor("the projects") { list.texts().containsAll(listOf("Summer sale", "Old flyer")) }

        // Rename: the options of a project (long press) hold its name; leaving the field saves it.
        fun openOptions(title: String) {
            val row = (0 until list.childCount).map { list.getChildAt(it) }.first { title in it.texts() }
            row.performLongClick()
            ShadowLooper.idleMainLooper()
        }
        openOptions("Summer sale")
        val options = activity.supportFragmentManager.fragments.last()
        val name = options.requireView().findViewById<TextView>(R.id.etProjectName)
        assertEquals("Summer sale", name.text.toString())
        name.requestFocus()
        name.text = "Winter sale"
        name.clearFocus()
        waitFor("the new name on the server") { serverDesigns().let { a -> (0 until a.length()).any { a.getJSONObject(it).getString("name") == "Winter sale" } } }

        // Delete: the options' delete action asks first; yes deletes the design on the server.
        openOptions("Old flyer")
        @Suppress("UNCHECKED_CAST")
        val menu = activity.supportFragmentManager.fragments.last() as ListDialogFragment<Any>
        menu.onItemClick(menu.requireView(), menu.items.indexOf(Action.DELETE))
        waitFor("the delete question") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val question = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the design to be gone") { serverDesigns().let { a -> (0 until a.length()).none { a.getJSONObject(it).getString("name") == "Old flyer" } } }
        waitFor("the list without it") { "Old flyer" !in list.texts() }
        assertTrue("Winter sale" in list.texts() || serverDesigns().length() == 1)
        assertFalse("Old flyer" in list.texts())
    }
}
