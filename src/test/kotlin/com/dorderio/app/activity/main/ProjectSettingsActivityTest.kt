/*
 * Renames a project through ProjectSettingsActivity. The project is first created with a raw HTTP
 * POST to the company's designs endpoint, signed in through the user's token and hash cookies. Its
 * JSON answer is read into a Project with gson and passed back as the argProject extra. The test
 * then checks that an empty name puts an error on the field, and that a real name closes the
 * screen. Finally, a fresh GET of the designs list must return the new name.
 */
package com.dorderio.app.activity.main

import com.dorderio.standin.StandInServerTest
import android.content.Intent
import android.widget.EditText
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.companyId
import com.dorderio.core.base.gson
import com.dorderio.menus.R
import com.dorderio.standin.server.StandInServer
import config.ApiEndpoint
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.net.HttpURLConnection
import java.net.URL

/** J18: a project's settings (from its options) rename it on the server; an empty name is refused. */
@RunWith(RobolectricTestRunner::class)
class ProjectSettingsActivityTest : StandInServerTest() {
    @Test
    fun settingsRenameTheProject() {
        val user = server.addUser("user${System.nanoTime()}@example.com", "secret123")
        signIn(user)
        val connection = URL(server.url + "api/brand/companies/${companyId()}/designs").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.setRequestProperty("Cookie", "user_token=${user.token}; user_hash=${user.hash}")
        connection.doOutput = true
        connection.outputStream.use { it.write(JSONObject().put("format", 1).toString().toByteArray()) }
        val project = gson.fromJson(connection.inputStream.bufferedReader().readText(), Project::class.java)

        val intent = Intent(RuntimeEnvironment.getApplication(), ProjectSettingsActivity::class.java).putExtra("argProject", gson.toJson(project))
        val activity = Robolectric.buildActivity(ProjectSettingsActivity::class.java, intent).setup().get()
        val name = activity.findViewById<EditText>(R.id.etName)
        // The save control is taken as the first Button beside the name field that is not a
        // CheckBox, because CheckBox is itself a subclass of Button.
        val save = (0 until (name.parent as android.view.ViewGroup).childCount).map { (name.parent as android.view.ViewGroup).getChildAt(it) }
            .first { it is android.widget.Button && it !is android.widget.CheckBox }

        name.setText("")
        save.performClick()
        // An empty name must be refused on the screen itself, which shows as an error on the name
        // field.
        assertTrue(name.error != null)

        name.setText("Spring menu")
        save.performClick()
        // This waits up to 100 rounds of 20 ms, about two seconds, for the rename's answer to
        // finish the activity.
        for (i in 0 until 100) {
            ShadowLooper.idleMainLooper()
            if (activity.isFinishing) break
            Thread.sleep(20)
        }
        assertTrue(activity.isFinishing)
        val list = URL(server.url + "api/brand/companies/${companyId()}/designs").openConnection() as HttpURLConnection
        list.setRequestProperty("Cookie", "user_token=${user.token}; user_hash=${user.hash}")
        // getJSONObject(0) relies on the renamed design being the first in the list; the user was
        // created in this test and made only this one design.
        assertEquals("Spring menu", JSONArray(list.inputStream.bufferedReader().readText()).getJSONObject(0).getString("name"))
    }
}
