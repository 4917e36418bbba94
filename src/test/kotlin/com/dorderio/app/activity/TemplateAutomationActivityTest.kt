package com.dorderio.app.activity

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.dorderio.menus.R
import com.dorderio.standin.StandInServerTest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J10: the user fills a template's placeholders and submits them to the server. */
@RunWith(RobolectricTestRunner::class)
class TemplateAutomationActivityTest : StandInServerTest() {

    @Before
    fun start() {
        signIn(server.addUser("ann@example.com", "secret1"))
    }

    private fun fields(v: View): List<EditText> = when (v) {
        is EditText -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { fields(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun filledPlaceholdersAreSubmitted() {
        val groups = JSONArray().put(JSONObject().put("title", "Your business")
            .put("entries", JSONArray().put(JSONObject().put("key", "company_name").put("type", "text"))))
        val activity = Robolectric.buildActivity(TemplateAutomationActivity::class.java, Intent()
            .putExtra("argCompanyId", "7").putExtra("argTemplateId", "1").putExtra("argPlaceholders", groups.toString())).setup().get()

        val field = fields(activity.window.decorView).single()
        assertEquals("company_name", field.hint.toString())
        field.setText("Blue Bakery")
        activity.findViewById<Button>(R.id.bNext).performClick()

        for (i in 0 until 250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (server.received.any { it.path.endsWith("/automations") }) break
            Thread.sleep(20)
        }
        val sent = server.received.first { it.path.endsWith("brand/companies/7/automations") }
        val body = JSONObject(String(sent.body))
        assertEquals("Blue Bakery", body.getJSONArray("placeholders").getJSONObject(0).getString("value"))
        assertTrue(body.getString("template") == "1")
    }
}
