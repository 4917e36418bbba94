/*
 * Opens PickTemplateActivity for a newly signed-in free user, with extras chosen per test, and
 * drives its template screens against the test server. picker builds the intent, screen returns
 * the first attached fragment of a Templates subtype, and tap waits for a row's view holder before
 * clicking it. startedEditor polls the started intents until one targets DesignEditorActivity. The
 * tests then check the editor's extras, such as the project id and the script run once the editor
 * loads, and the designs the server recorded for the user.
 */
package com.dorderio.app.fragments

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.activity.PickTemplateActivity
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.Project
import com.dorderio.core.util.jsonString
import com.dorderio.menus.R
import com.dorderio.standin.StandInServerTest
import com.dorderio.standin.server.StandInServer
import models.GridTemplate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * J21-J25 through the template picker (PickTemplateActivity and its Templates screens) against the
 * stand-in server: a signed-in free user browses, searches and starts a design; a premium template
 * shows the upgrade prompt; a page is added to a design; a photo grid starts a design.
 */
@RunWith(RobolectricTestRunner::class)
class TemplatesTest : StandInServerTest() {
    private lateinit var user: StandInServer.User

    @Before
    fun signInFreeUser() {
        user = server.addUser("user${System.nanoTime()}@example.com", "secret123")
        signIn(user)
    }

    private fun picker(vararg extras: Pair<String, Any>): PickTemplateActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), PickTemplateActivity::class.java)
        // Strings and values that are not Serializable are stored as strings. Every other
        // Serializable, such as a Boolean, an Int or the flow enum, is stored as a Serializable
        // extra.
        extras.forEach { (k, v) -> if (v is java.io.Serializable && v !is String) intent.putExtra(k, v) else intent.putExtra(k, v.toString()) }
        return Robolectric.buildActivity(PickTemplateActivity::class.java, intent).setup().get()
    }

    /**
     * Returns the first attached fragment of type T; first throws if none is attached.
     */
    private inline fun <reified T : Templates> PickTemplateActivity.screen(): T =
        supportFragmentManager.fragments.filterIsInstance<T>().first()

    /** Taps the row of list item [index]. */
    private fun PickTemplateActivity.tap(index: Int) {
        val list = findViewById<RecyclerView>(R.id.rv)
        // Only laid-out rows have a view holder, so the test waits until the adapter position has
        // one.
        waitFor("row $index") { list.findViewHolderForAdapterPosition(index) != null }
        list.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun PickTemplateActivity.startedEditor(): Intent {
        var intent: Intent? = null
        // Each poll consumes the next started intent and keeps it. Any other started activity is
        // passed over until the editor's intent appears.
        waitFor("the editor") { shadowOf(this).nextStartedActivity?.also { intent = it }?.component?.className == DesignEditorActivity::class.java.name }
        return intent!!
    }

    /**
     * Builds the JSON of a LayoutFormat with the given id and size and category social. For
     * example, format(2, 1200f, 628f) gets key format2.
     */
    private fun format(id: Long, width: Float, height: Float) =
        jsonString(LayoutFormat().apply { this.id = id; key = "format$id"; this.width = width; this.height = height; category = "social" })

    // J25
    @Test
    fun thePersonalizedTabListsTheFormatsAndOneOpensItsPersonalizedTemplates() {
        // Two brand assets are added: a font with one regular style file, and a company_name text
        // that the generated template must later contain.
        server.addBrandAsset(user, "fonts", JSONObject().put("type", "FONT").put("name", "Lobster")
            .put("styles", JSONArray().put(JSONObject().put("name", "regular").put("url", server.url + "files/fonts/Lobster-regular.ttf"))))
        server.addBrandAsset(user, "contents", JSONObject().put("type", "CONTENT").put("key", "company_name").put("text", "Ann's Bakery"))
        val picker = picker()
        val create = picker.supportFragmentManager.fragments.filterIsInstance<com.dorderio.app.fragments.create.Create>().single()
        waitFor("the Personalized tab") { "Personalized" in create.titles }
        // Waits for the tab's title, then takes the fragment at the same index of screenFragments.
        // The cast throws if that screen is not Placeholders.
        val personalized = create.screenFragments.get(create.titles.indexOf("Personalized")) as Placeholders
        // The formats must be exactly these two, in this order.
        waitFor("the formats") { personalized.items.map { it.name } == listOf("Instagram post", "Facebook cover") }

        val list = personalized.requireView().findViewById<RecyclerView>(R.id.rv)
        waitFor("the rows") { list.findViewHolderForAdapterPosition(1) != null }
        // The row's text joins the format name with its width x height in px.
        assertEquals("Instagram post (1080 x 1080 px)", list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.widget.TextView>(R.id.tvName).text.toString())
        // Clicking the second row opens GeneratedTemplates for the Facebook cover format.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        ShadowLooper.idleMainLooper()
        val generated = picker.supportFragmentManager.fragments.filterIsInstance<com.dorderio.app.fragments.template.GeneratedTemplates>().single()
        assertEquals("facebook_cover", generated.layoutFormat?.key)
        // The service fills the format's template with the brand kit's texts; the app downloads and lists it
        waitFor("the personalized template") { generated.items.any { it is com.dorderio.app.model.RestrictedTemplate } }
        val made = generated.items.filterIsInstance<com.dorderio.app.model.RestrictedTemplate>().single()
        assertEquals(2L, made.id)
        // The generated template's file is on disk and contains the brand kit's company name text.
        assertTrue(made.file!!.readText().contains("Ann's Bakery"))
    }

    // J22
    @Test
    fun templatesAreBrowsedSearchedAndOneStartsADesignInTheEditor() {
        val picker = picker("argShowSet" to true)
        val templates = picker.screen<Templates>()
        // Waits until the list holds as many items as the server has templates, so the search
        // starts from the full set.
        waitFor("the server's templates") { templates.items.size == server.templates.size }

        // Submits the query straight to the fragment rather than through a search view; the result
        // must narrow to one template.
        templates.onQueryTextSubmit("sale")
        waitFor("the search result") { templates.items.size == 1 }
        val poster = templates.items[0] as com.dorderio.app.model.Template
        assertEquals("Sale poster", poster.name)

        picker.tap(0)
        val editor = picker.startedEditor()
        // single throws unless starting the template created exactly one design for this user.
        val design = server.designsOf(user).single()
        assertEquals(design.getString("encoded_id"), editor.getStringExtra("argProjectId"))
        assertEquals(1L, design.optLong("format"))
        // The editor's load script names template id 1, matched as JSON text.
        assertTrue(editor.getStringExtra("argOnEditorLoadedJsStringToRun")!!.contains("\"designed\":{\"id\":1}"))
    }

    // J22: a premium template stops a free user at the upgrade prompt
    @Test
    fun aPremiumTemplateShowsTheUpgradePromptToAFreeUser() {
        // The premium template is added to the server's shared list and removed in finally, so
        // other tests never see it.
        server.templates += JSONObject().put("id", 77).put("name", "Premium gala").put("format", 1).put("is_premium", true)
            .put("pages", JSONArray().put(JSONObject().put("id", 771)))
        try {
            val picker = picker("argShowSet" to true)
            val templates = picker.screen<Templates>()
            waitFor("the templates") { templates.items.any { (it as? com.dorderio.app.model.Template)?.id == 77L } }

            picker.tap(templates.items.indexOfFirst { (it as? com.dorderio.app.model.Template)?.id == 77L })
            waitFor("the prompt") { ShadowDialog.getLatestDialog()?.isShowing == true }
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            ShadowLooper.idleMainLooper()
            assertEquals("com.dorderio.app.activity.UpgradeOfferActivity", shadowOf(picker).nextStartedActivity.component?.className)
            assertTrue(server.designsOf(user).isEmpty())
        } finally {
            server.templates.removeIf { it.optLong("id") == 77L }
        }
    }

    // J23
    @Test
    fun aPageIsAddedToADesignFromThePickerThatClosesOnceTheEditorIsDone() {
        // The project is given only an encoded id and a title and is passed as JSON in argProject.
        val project = Project().apply { encodedId = "d42"; title = "Flyer" }
        val picker = picker(
            "argLayoutFormat" to format(2, 1200f, 628f), "argProject" to jsonString(project),
            "argPickTemplateFlowType" to PickTemplateFlow.ADD_PAGE
        )
        val templates = picker.screen<Templates>()
        waitFor("the format's templates") { templates.items.any { (it as? com.dorderio.app.model.Template)?.id == 2L } }

        picker.tap(templates.items.indexOfFirst { (it as? com.dorderio.app.model.Template)?.id == 2L })
        val editor = picker.startedEditor()
        // ADD_PAGE opens the existing project's editor URL with clean=true.
        assertTrue(editor.getStringExtra("argUrlString")!!.endsWith("editor/?id=${project.encodedId}&clean=true"))
        val js = editor.getStringExtra("argOnEditorLoadedJsStringToRun")!!
        // The script first adds a page of the format's size, 1200 by 628 as floats, and then sets
        // the template. js is the assertion message, so a failure prints it.
        assertTrue(js, js.startsWith("AppBridge.project.call('design', 'add', { 'size' : {'width': 1200.0, 'height': 628.0"))
        assertTrue(js, js.contains("AppBridge.design.set('template'"))

        // A RESULT_OK from the editor makes the picker finish.
        shadowOf(picker).receiveResult(editor, Activity.RESULT_OK, null)
        assertTrue(picker.isFinishing)
    }

    // J23: the editor's change template names its current page only; the template goes to that page
    @Test
    fun changingTheTemplateOfTheEditorsCurrentPageSetsIt() {
        // A project with two pages, parsed from JSON through a Gson TypeToken.
        val project = com.dorderio.core.util.fromJson<Project>("""{"id":43,"encoded_id":"d43","pages":[{"id":431},{"id":432}]}""", object : com.google.gson.reflect.TypeToken<Project>() {})!!
        // argEditorCurrentPage 2 goes in as an Int extra.
        val picker = picker("argLayoutFormat" to format(1, 1080f, 1080f), "argProject" to jsonString(project),
            "argPickTemplateFlowType" to PickTemplateFlow.CHANGE_TEMPLATE, "argEditorCurrentPage" to 2)
        val templates = picker.screen<Templates>()
        waitFor("the format's templates") { templates.items.any { (it as? com.dorderio.app.model.Template)?.id == 1L } }

        picker.tap(templates.items.indexOfFirst { (it as? com.dorderio.app.model.Template)?.id == 1L })
        val editor = picker.startedEditor()
        // The editor must receive the same page number; 0 is only the default when the extra is
        // missing.
        assertEquals(2, editor.getIntExtra("argEditorCurrentPage", 0))
        // With CHANGE_TEMPLATE, the script starts by setting the template, with no page added
        // first.
        assertTrue(editor.getStringExtra("argOnEditorLoadedJsStringToRun")!!.startsWith("AppBridge.design.set('template'"))
    }

    // J24
    @Test
    fun aPhotoGridStartsAGridDesign() {
        // With only a layout format given, the test expects GridTemplates to be attached.
        val picker = picker("argLayoutFormat" to format(0, 1080f, 1080f))
        val grids = picker.screen<GridTemplates>()
        // At least three grids must load; the grid with three photos is then found by the length
        // of its photos array.
        waitFor("the grids for 1 to 3 photos") { grids.items.count { it is GridTemplate } >= 3 }
        val three = grids.items.indexOfFirst { it is GridTemplate && it.photos.length() == 3 }

        picker.tap(three)
        val editor = picker.startedEditor()
        val design = server.designsOf(user).single()
        assertEquals(design.getString("encoded_id"), editor.getStringExtra("argProjectId"))
        // The load script carries number_of_photos 3 from the chosen grid.
        assertTrue(editor.getStringExtra("argOnEditorLoadedJsStringToRun")!!.contains("\"number_of_photos\":3"))
    }
}
