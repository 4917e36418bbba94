/*
 * Tests DesignEditorActivity under Robolectric without running the editor page. Each test reads
 * the URL and the last JavaScript the activity handed to the WebView's shadow, and plays the
 * page's part by calling EditorBridge.onEvent with an event name and JSON. StandInServerTest
 * supplies server, signIn and waitFor: tests add users, designs, posts, media or brand assets to
 * server, then poll with waitFor for results that arrive asynchronously. Every test has the page
 * report "loaded" with the design's book_id before it acts, either directly or through
 * openFromProjectsList. Started services, activities, dialogs, toasts and notifications are read
 * from Robolectric shadows, except where a test builds the started service or activity itself.
 */
package com.dorderio.app.activity.main

import com.dorderio.standin.StandInServerTest
import android.app.AlertDialog
import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationManager
import com.dorderio.app.RedirectActivity
import com.dorderio.app.model.Media
import com.dorderio.app.network.NotificationService
import pages.Page
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import com.dorderio.app.model.Project
import com.dorderio.app.network.EditorSaveService
import com.dorderio.app.network.FileNotificationService
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.companyId
import com.dorderio.app.utilities.prefs
import com.dorderio.core.util.jsonString
import com.dorderio.menus.R
import com.dorderio.standin.server.StandInServer
import config.ApiEndpoint
import java.time.Duration
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * The editor as the app opens it (Project.open: argProject + argProjectId). The page does not run
 * here: the test reads what the activity sends to the WebView and answers as the page would, through
 * the page's native interface (EditorBridge.onEvent).
 */
@RunWith(RobolectricTestRunner::class)
class DesignEditorActivityTest : StandInServerTest() {
    /**
     * JUnit builds a new instance for each test, so pages added to project in one test never reach
     * another. openEditor serialises the project at the moment it is called, so pages must be
     * added before that call.
     */
    private val project = Project().apply {
        encodedId = "abc123"
        title = "Flyer"
    }

    /**
     * Puts the project's JSON and its encodedId on the intent, then adds each pair as a String
     * extra, which is how tests pass the scripts the editor runs on load or on a page change. When
     * this returns, setup() has already made the activity load the editor URL into its WebView.
     */
    private fun openEditor(vararg extras: Pair<String, String>): DesignEditorActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), DesignEditorActivity::class.java)
            .putExtra("argProject", jsonString(project))
            .putExtra("argProjectId", project.encodedId)
        extras.forEach { intent.putExtra(it.first, it.second) }
        return Robolectric.buildActivity(DesignEditorActivity::class.java, intent).setup().get()
    }

    /**
     * The WebView shadow keeps the last URL loaded, the last script evaluated and that script's
     * callback. Only the latest script is kept, so each assertion must come right after the action
     * that sent it, before anything else reaches the page.
     */
    private val DesignEditorActivity.page get() = shadowOf(findViewById<WebView>(R.id.webView))

    /** Taps the row labelled [label] of the export sheet (opened with the top bar's Share). */
    private fun DesignEditorActivity.exportSheetRow(label: String) {
        findViewById<View>(R.id.bShare).performClick()
        // The sheet is taken as the most recent dialog, and the first child of its content view is
        // expected to hold one TextView per row. A row of another type breaks the cast, and a
        // label with no matching row makes first() throw.
        val rows = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.view.ViewGroup
        (0 until rows.childCount).map { rows.getChildAt(it) as android.widget.TextView }.first { it.text == label }.performClick()
        // Idling the main looper runs whatever the row's click posted before the test checks the
        // result.
        ShadowLooper.idleMainLooper()
    }

    /** The user's design [name] as they open it: the main hub's projects tab, a tap on its row; the page then reports it loaded. */
    private fun openFromProjectsList(name: String): org.robolectric.android.controller.ActivityController<DesignEditorActivity> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Position 0 of the bottom navigation is the projects tab. The list behind it loads from
        // the server, which is why the test waits until a row shows the design's name.
        main.findViewById<com.aurelhubert.ahbottomnavigation.AHBottomNavigation>(R.id.bottomNavigation).getViewAtPosition(0).performClick()
        ShadowLooper.idleMainLooper()
        val list = main.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rv)
        waitFor("the design listed") { name in list.texts() }
        (0 until list.childCount).map { list.getChildAt(it) }.first { name in it.texts() }.performClick()
        // The editor is built from the intent the hub actually started, so it gets exactly the
        // extras that a tap on the row sends.
        val controller = Robolectric.buildActivity(DesignEditorActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        // The page's report uses the editor's own projectId as book_id, just as a real load of
        // that design would.
        controller.get().pageSays("loaded", """{"book_id": "${controller.get().projectId}"}""")
        // The controller is returned rather than the activity, so callers can later hand the
        // running editor a new intent.
        return controller
    }

    /** The page calls window.AndroidEditor.onEvent(name, json). */
    private fun DesignEditorActivity.pageSays(event: String, json: String?) {
        // The bridge is called directly on the test thread. Idling the main looper afterwards lets
        // anything the handler posted, such as view changes or scripts sent to the WebView, finish
        // before the next assertion.
        this.EditorBridge().onEvent(event, json)
        ShadowLooper.idleMainLooper()
    }

    // J27
    @Test
    fun opensTheDesignAndShowsItOnceTheEditorHasLoaded() {
        // Whatever else runs once loading ends, the last script evaluated must be the work-area
        // background colour call, which the check further down relies on.
        val editor = openEditor("argOnEditorLoadedJsStringToRun" to "AppBridge.design.set('template', {})")

        // The editor URL is built from the server base, the design's encoded id and clean=true.
        assertEquals("${server.url}web/editor/?id=abc123&clean=true", editor.page.lastLoadedUrl)
        // The loading screen stays visible until the page reports "loaded", and that report then
        // hides it.
        assertEquals(View.VISIBLE, editor.findViewById<View>(R.id.rlLoadingScreen).visibility)

        editor.pageSays("loaded", """{"book_id": "abc123"}""")

        assertEquals(View.GONE, editor.findViewById<View>(R.id.rlLoadingScreen).visibility)
        assertTrue(editor.page.lastEvaluatedJavascript.startsWith("AppBridge.editor.call('set_workarea_background_color', {color: '#"))
        // The loaded design's id is also saved in prefs as the last edited project.
        assertEquals("abc123", prefs.getString("prefsKeyLastEditedProject", null))
    }

    // J27
    @Test
    fun openedWithOnlyTheDesignIdItFetchesTheDesignFromTheServer() {
        val app = RuntimeEnvironment.getApplication()
        // System.nanoTime() makes each run's email unique, so repeated runs do not clash with
        // users already on the server.
        val user = server.addUser("editor${System.nanoTime()}@example.com", "secret123")
        signIn(user)
        var created: JSONObject? = null
        // The design is created through the app's own request class against the brand API's
        // designs path for the company. The reply's data is delivered to the callback
        // asynchronously, which is why the next line waits for it.
        FirestarterK<JSONObject?>(app, "brand/companies/${companyId()}/designs",
            JSONObject().put("format", 1).toString().toRequestBody("application/json".toMediaType()),
            env = ApiEndpoint.active.brandApiUrl()) { created = it.data }
        waitFor("the new design") { created != null }
        // The encoded_id from the server's reply is the id the editor is opened with.
        val id = created!!.getString("encoded_id")

        // As a notification or the project list opens it: the design id only.
        val editor = Robolectric.buildActivity(DesignEditorActivity::class.java,
            Intent(app, DesignEditorActivity::class.java).putExtra("argProjectId", id)).setup().get()
        assertEquals("${server.url}web/editor/?id=$id&clean=true", editor.page.lastLoadedUrl)

        // With no argProject extra, project stays null until the editor fetches the design by its
        // id after "loaded". The wait covers that request.
        editor.pageSays("loaded", """{"book_id": "$id"}""")
        waitFor("the design from the server") { editor.project != null }

        // The title comes from the server's reply, not from any intent extra.
        assertEquals("Untitled design", editor.project!!.title)
        assertEquals(View.GONE, editor.findViewById<View>(R.id.rlLoadingScreen).visibility)
        // server.received logs each request the server got. This check confirms that a GET for the
        // design by its id was among them.
        assertTrue(server.received.any { it.method == "GET" && it.path.endsWith("designs/$id") })
    }

    // J28
    @Test
    fun aFailedSaveBlocksWithItsAdviceAndSaveRetriesUntilASaveWorks() {
        val editor = openEditor()
        editor.pageSays("loaded", """{"book_id": "abc123"}""")

        // A failed save opens a dialog that cannot be cancelled. Either of the two titles is
        // accepted, so the test does not depend on which one the editor picks for this failure.
        editor.pageSays("save.failed", """{"error": "timeout"}""")
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        val shown = shadowOf(dialog)
        assertTrue(shown.title.toString() in listOf(
            editor.getString(R.string.we_are_having_trouble_saving_your_project),
            editor.getString(R.string.you_have_lost_your_internet_connection)))
        // Only the end of the message is checked, and it must be the advice to come back and tap
        // Save.
        assertTrue(shown.message.toString().endsWith(editor.getString(R.string.finally_return_here_and_tap_save_to_prevent_losing_all_your_work)))
        assertFalse(shown.isCancelable)
        val banner = editor.findViewById<android.widget.TextView>(R.id.tvSaveAlert)
        assertEquals(View.VISIBLE, banner.visibility)
        // The banner under the top bar starts with the same text as the dialog's title.
        assertTrue(banner.text.startsWith(shown.title))
        // The save notification (EditorSaveService) gets the error, to offer Save or Discard.
        val failed = shadowOf(editor.application).nextStartedService
        assertEquals(EditorSaveService::class.java.name, failed.component?.className)
        assertEquals("timeout", failed.getStringExtra("ERROR_MESSAGE"))
        assertEquals("abc123", failed.getStringExtra("item"))

        // The page saves after all: the blocking dialog goes, and so does the notification.
        editor.pageSays("save.ok", null)
        // save.ok sets savedSuccessfully, dismisses the blocking dialog, hides the banner and
        // sends the save service an intent with SAVED set to true.
        assertTrue(editor.savedSuccessfully)
        assertFalse(dialog.isShowing)
        assertEquals(View.GONE, banner.visibility)
        assertTrue(shadowOf(editor.application).nextStartedService.getBooleanExtra("SAVED", false))

        // It fails again; the user taps Save and the editor is asked to save.
        editor.pageSays("save.failed", """{"error": "timeout"}""")
        val again = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(again.isShowing)
        // Save on the dialog asks the page for a save with the 'auto' argument. savedSuccessfully
        // stays false until the page reports save.ok again.
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("AppBridge.editor.call('save', 'auto')", editor.page.lastEvaluatedJavascript)
        assertFalse(editor.savedSuccessfully)
    }

    // J28
    @Test
    fun leavingSavesFirstAndWhileSavingFailsAsksBeforeDroppingTheWork() {
        val editor = openEditor()
        editor.pageSays("loaded", """{"book_id": "abc123"}""")
        // design.loaded with edited true marks the design as modified. The save.ok that follows
        // does not clear that flag, so back still finds work to save.
        editor.pageSays("design.loaded", """{"edited": true}""")
        editor.pageSays("save.ok", null)
        assertTrue(editor.designModified)

        // Back with unsaved work: the editor saves and leaves once the page reports the save.
        editor.onBackPressed()
        // Back sends a plain 'save' call without 'auto' and leaves the activity open until the
        // page answers.
        assertEquals("AppBridge.editor.call('save')", editor.page.lastEvaluatedJavascript)
        assertFalse(editor.isFinishing)
        editor.pageSays("save.ok", null)
        assertTrue(editor.isFinishing)

        // While saving fails, back asks first; Exit leaves anyway.
        val failing = openEditor()
        failing.pageSays("loaded", """{"book_id": "abc123"}""")
        failing.pageSays("save.failed", """{"error": "timeout"}""")
        failing.onBackPressed()
        val prompt = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(failing.getString(R.string.are_you_sure_q), shadowOf(prompt).message.toString())
        assertFalse(failing.isFinishing)
        // The positive button is the one that leaves. Idling the looper lets its click handler
        // finish the activity before isFinishing is checked.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(failing.isFinishing)
    }

    // J29
    @Test
    fun aTappedElementShowsItsControlsAndHistoryDrivesUndoRedo() {
        val editor = openEditor()
        editor.pageSays("loaded", """{"book_id": "abc123"}""")
        val controls = editor.findViewById<View>(R.id.llElementPanel)
        // The element panel stays hidden until the page reports a selection.
        assertEquals(View.GONE, controls.visibility)

        // selection.tap carries a JSON array of selected elements. Here it holds one text element,
        // el1, which becomes selectedElementId and brings up the panel.
        editor.pageSays("selection.tap", """[{"id": "el1", "type": "text"}]""")
        assertEquals(View.VISIBLE, controls.visibility)
        assertEquals("el1", editor.selectedElementId)

        // element.selected from the page makes the editor send a select call back for el2 and hide
        // the panel again.
        editor.pageSays("element.selected", """{"id": "el2"}""")
        assertEquals("AppBridge.editor.call('select', 'el2')", editor.page.lastEvaluatedJavascript)
        assertEquals(View.GONE, controls.visibility)

        // The entry for current version 2 has a parent (1), so Undo is enabled, and a child (3),
        // so Redo is enabled as well.
        editor.pageSays("history", """{"current": 2, "history": {"2": {"parent": 1, "children": [3]}}}""")
        assertTrue(editor.findViewById<View>(R.id.bUndo).isEnabled)
        assertTrue(editor.findViewById<View>(R.id.bRedo).isEnabled)

        editor.findViewById<View>(R.id.bUndo).performClick()
        assertEquals("AppBridge.editor.call('undo')", editor.page.lastEvaluatedJavascript)

        // zoom.fit from the page is answered with a zoom call whose argument is 'fit'.
        editor.pageSays("zoom.fit", null)
        assertEquals("AppBridge.editor.call('zoom', 'fit')", editor.page.lastEvaluatedJavascript)

        // A colour picked in the colour list becomes the background.
        com.dorderio.app.model.Event("cmdColorSelected", number = 0xFF3366).post()
        ShadowLooper.idleMainLooper()
        assertEquals("AppBridge.editor.call('background', {'color' : '#FF3366'})", editor.page.lastEvaluatedJavascript)

        // Layers: the page is asked for its elements, the list shows them, and a tap selects one.
        editor.findViewById<View>(R.id.bLayersP).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("AppBridge.editor.call('selection', 'layers')", editor.page.lastEvaluatedJavascript)
        editor.pageSays("shapes", """[{"id": "t1", "element_type": "text", "text": "Hello"}, {"id": "bg", "element_type": "background"}]""")
        val layers = editor.supportFragmentManager.findFragmentById(R.id.flEditorPanel) as com.dorderio.app.fragments.editor.Layers
        // The text element's row shows its text, "Hello", and the background element's row shows
        // its type name.
        assertEquals(listOf("Hello", "background"), layers.recyclerView.texts())
        // A tap on row 0 sends a select call for t1, the first element of the reply.
        layers.recyclerView.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals("AppBridge.editor.call('select', 't1')", editor.page.lastEvaluatedJavascript)
    }

    // J29: an ordinary edit (a history entry with a parent and no children) offers Undo, not Redo
    @Test
    fun anOrdinaryEditOffersUndoButNotRedo() {
        val editor = openEditor()
        editor.pageSays("loaded", """{"book_id": "abc123"}""")

        // Entry 2 has parent 1 and no "children" key at all, so there is something to undo but
        // nothing to redo.
        editor.pageSays("history", """{"current": 2, "history": {"2": {"parent": 1}}}""")
        assertTrue(editor.findViewById<View>(R.id.bUndo).isEnabled)
        assertFalse(editor.findViewById<View>(R.id.bRedo).isEnabled)
    }

    // J28
    @Test
    fun aSaveShowsInTheSaveNotificationAndAnEditorGoneMidSaveSaysSo() {
        // The controller is kept so the test can end the activity's lifecycle later.
        val controller = Robolectric.buildActivity(DesignEditorActivity::class.java, Intent(RuntimeEnvironment.getApplication(), DesignEditorActivity::class.java)
            .putExtra("argProject", jsonString(project)).putExtra("argProjectId", project.encodedId)).setup()
        val editor = controller.get()
        editor.pageSays("loaded", """{"book_id": "abc123"}""")
        // saveNotices drains every queued started service and keeps only the EditorSaveService
        // intents. generateSequence stops at the first null, so each call empties the queue.
        fun saveNotices() = generateSequence { shadowOf(editor.application).nextStartedService }.filter { it.component?.className == EditorSaveService::class.java.name }.toList()
        // This first call throws away the services started while opening and loading, so later
        // calls see only new ones.
        saveNotices()

        editor.pageSays("pages.changed", "{}")
        // Moving the main looper one second ahead runs the work that pages.changed scheduled, and
        // that work starts the save service exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val started = saveNotices().single()
        // A save still in progress carries none of the outcome extras SAVED, KILLED or
        // ERROR_MESSAGE.
        assertTrue(started.extras!!.keySet().none { it in setOf("SAVED", "KILLED", "ERROR_MESSAGE") })

        controller.pause().stop().destroy()
        // Destroying the editor while that save has not been reported sends the save service one
        // more intent, with KILLED set to true.
        assertTrue(saveNotices().single().getBooleanExtra("KILLED", false))
    }

    // J23
    @Test
    fun addPageAndChangeTemplateOpenTheTemplatePickerAtTheCurrentPage() {
        // Pages with ids 90 and 91 are added before the editor opens, so the serialised project
        // carries them.
        project.pages += List(2) { n -> Page().apply { id = 90L + n } }
        val editor = openEditor()
        editor.pageSays("loaded", """{"book_id": "abc123"}""")
        // page.changed with page_number 2 sets the current page that both template flows are given
        // below.
        editor.pageSays("page.changed", """{"page_number": 2}""")

        editor.findViewById<View>(R.id.bAddPage).performClick()
        val add = shadowOf(editor).nextStartedActivity
        assertEquals(com.dorderio.app.activity.PickTemplateActivity::class.java.name, add.component?.className)
        assertEquals(com.dorderio.app.fragments.PickTemplateFlow.EDITOR_ADD_PAGE, add.getSerializableExtra("argPickTemplateFlowType"))
        // The add-page flow receives the page number itself, 2, under argEditorCurrentPage.
        assertEquals(2, add.getIntExtra("argEditorCurrentPage", 0))

        editor.findViewById<View>(R.id.bChangeTemplate).performClick()
        val change = shadowOf(editor).nextStartedActivity
        assertEquals(com.dorderio.app.fragments.PickTemplateFlow.EDITOR_CHANGE_TEMPLATE, change.getSerializableExtra("argPickTemplateFlowType"))
        // The change-template flow receives 1 under "index", the zero-based position of page 2.
        assertEquals(1, change.getIntExtra("index", -1))
    }

    // J31
    @Test
    fun cropModeOffersAcceptAndAFailedBackgroundRemovalSaysSo() {
        // The user gets ROLE_PRO before the editor opens, for the background-removal step later in
        // this test.
        signIn(server.addUser("cutout${System.nanoTime()}@example.com", "secret123").apply { roles += "ROLE_PRO" })
        val editor = openEditor()
        editor.pageSays("loaded", """{"book_id": "abc123"}""")

        // crop.show switches the top bar to crop controls and sets the reposition title.
        editor.pageSays("crop.show", """{"id": "img1"}""")
        assertTrue(editor.showingCropControls)
        assertEquals(editor.getString(R.string.action_reposition), editor.findViewById<android.widget.TextView>(R.id.tvEditorActionTitle).text.toString())

        editor.findViewById<View>(R.id.bAccept).performClick()
        // Accept sends a crop call with 'accept' and leaves crop mode.
        assertEquals("AppBridge.editor.call('crop', 'accept')", editor.page.lastEvaluatedJavascript)
        assertFalse(editor.showingCropControls)

        // The selected image's Remove background (a Pro tool).
        editor.pageSays("selection.tap", """[{"id": "img1", "type": "image"}]""")
        editor.findViewById<View>(R.id.bElementRemoveBackground).performClick()
        // With img1 selected, the remove-background button sends a remove_background call for that
        // id.
        assertEquals("AppBridge.editor.call('remove_background', 'img1')", editor.page.lastEvaluatedJavascript)
        editor.pageSays("background_removal", """{"id": "img1", "error": "model unavailable"}""")
        // A background_removal event for img1 that carries an error shows the failed-to-load-image
        // toast.
        assertEquals(editor.getString(R.string.failed_to_load_image), ShadowToast.getTextOfLatestToast())
    }

    // J34
    @Test
    fun reorderedPagesAreSavedAndAPageChangeRunsWhatTheTemplatePickerLeft() {
        // argOnPageChangedJsStringToRun holds a script for the editor to run on the next page
        // change.
        val editor = openEditor("argOnPageChangedJsStringToRun" to "AppBridge.design.set('template', {})")
        editor.pageSays("loaded", """{"book_id": "abc123"}""")
        editor.pageSays("design.loaded", """{"edited": false}""")
        // design.loaded ends editorLoading.
        assertFalse(editor.editorLoading)

        // The top bar's Pages pulls out the page order.
        editor.findViewById<View>(R.id.bPagesP).performClick()
        ShadowLooper.idleMainLooper()
        // Pages puts PullOutPageOrder into the container view.
        assertTrue(editor.supportFragmentManager.findFragmentById(R.id.container) is com.dorderio.app.fragments.editor.PullOutPageOrder)

        // The user moved a page in the editor's page list.
        editor.pageSays("pages.changed", "{}")
        // pages.changed sets pagesChanged at once, but the automatic save is only sent once the
        // clock has moved one second ahead.
        assertTrue(editor.pagesChanged)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("AppBridge.editor.call('save', 'auto')", editor.page.lastEvaluatedJavascript)

        // Moving to page 2: the template the picker chose for it is applied there, then saved.
        editor.pageSays("page.changed", """{"page_number": 2}""")
        assertEquals(2, editor.currentPage)
        // Once applied, the script is removed from both onPageChangedJs and the intent extras, so
        // neither copy is left for another page change.
        assertNull(editor.onPageChangedJs)
        assertFalse(editor.intent.hasExtra("argOnPageChangedJsStringToRun"))
        assertTrue(editor.pageChangeHandled)
        // An automatic save follows the script, which is why it is the last script the page
        // received.
        assertEquals("AppBridge.editor.call('save', 'auto')", editor.page.lastEvaluatedJavascript)
    }

    // J36
    @Test
    fun aFileTheEditorCatchesIsDownloadedWithANotification() {
        val editor = openEditor()
        editor.pageSays("loaded", """{"book_id": "abc123"}""")
        val url = "${server.url}files/exports/poster.png"

        // file.caught with a URL enqueues one DownloadManager request. It also starts
        // FileNotificationService at the "prepare" step, named with the URL's last path segment,
        // poster.png.
        editor.pageSays("file.caught", """{"url": "$url"}""")

        assertEquals(1, shadowOf(editor.getSystemService(DownloadManager::class.java)).requestCount)
        val notification = shadowOf(editor.application).nextStartedService
        assertEquals(FileNotificationService::class.java.name, notification.component?.className)
        assertEquals("prepare", notification.getStringExtra("step"))
        assertEquals("poster.png", notification.getStringExtra("name"))

        // The download manager reports the download done: the notification says so.
        val downloads = shadowOf(editor.getSystemService(DownloadManager::class.java))
        // The request's id is found by probing ids 0 to 9 in the shadow download manager. An id
        // outside that range makes first() throw.
        val id = (0L..9L).first { downloads.getRequest(it) != null }
        // Broadcasting ACTION_DOWNLOAD_COMPLETE with that id moves the file notification to its
        // "done" step.
        editor.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        ShadowLooper.idleMainLooper()
        assertEquals("done", shadowOf(editor.application).nextStartedService.getStringExtra("step"))
    }

    // J28
    @Test
    fun aFileSaveThatFailsIsReportedWithAContactAction() {
        val editor = openEditor()
        editor.pageSays("loaded", """{"book_id": "abc123"}""")
        // saveToFile sends a save_to_file call with the format in lower case and a list of
        // zero-based page indexes. It also pushes an entry onto savedState, and that entry's
        // string gives the notification id.
        editor.saveToFile(DesignEditorActivity.SavedFileType.PDF, listOf(0))
        assertEquals("""AppBridge.editor.call('save_to_file', {"format":"pdf","pages":[0]})""", editor.page.lastEvaluatedJavascript)
        val id = NotificationService.getNotificationId(editor.savedState.peek()!!.toString())
        val notifications = shadowOf(editor.getSystemService(NotificationManager::class.java))

        editor.pageSays("save_to_file.progress", """{"progress": 0.42}""")
        // Progress arrives as a fraction, so 0.42 appears as 42 in the notification's progress
        // extra.
        assertEquals(42, notifications.getNotification(id).extras.getInt(Notification.EXTRA_PROGRESS))

        editor.pageSays("save_to_file.failed", """{"error": "render failed"}""")
        val failed = notifications.getNotification(id)
        // The failure text names the file as the project title plus the format's extension,
        // Flyer.pdf.
        assertEquals(editor.getString(R.string.failed_to_download_s, "Flyer.pdf"), failed.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val contact = failed.actions.single()
        assertTrue(contact.title.startsWith("Contact"))
        // The notification's single action has a pending intent that opens RedirectActivity with
        // "item" set to "pdf_save_error".
        val report = shadowOf(contact.actionIntent).savedIntent
        assertEquals(RedirectActivity::class.java.name, report.component?.className)
        assertEquals("pdf_save_error", report.getStringExtra("item"))
        // The failure removes the entry from savedState, so no file save is left pending.
        assertTrue(editor.savedState.isEmpty())
    }

    // J28
    @Test
    fun aNewerVersionKeptOnTheDeviceIsOfferedAndRestored() {
        // Page id 7 is on the project here, and it is the page later listed in
        // pagesWithUnsavedChanges.
        project.pages.add(Page().apply { id = 7L })
        // A save fails: the page's design is kept on the device.
        val failed = openEditor()
        failed.pageSays("loaded", """{"book_id": "abc123"}""")
        failed.pageSays("save.failed", """{"error": "timeout", "svg": "<svg id='kept'/>", "version": 3}""")
        // The dialog from the failure is kept, so the wait below can tell the restore prompt apart
        // from it.
        val failure = ShadowAlertDialog.getLatestDialog()

        // Opened again, the editor compares the kept version with the page's.
        val editor = openEditor()
        editor.pageSays("loaded", """{"book_id": "abc123"}""")
        editor.pageSays("design.loaded", """{"edited": false}""")
        // After design.loaded, the editor asks the page for its current history version and waits
        // for the answer in the callback.
        assertEquals("AppBridge.editor.get('history', 'current')", editor.page.lastEvaluatedJavascript)
        // The test answers "3", the version sent with the failed save, and with that answer the
        // editor shows the restore prompt.
        editor.page.lastEvaluatedJavascriptCallback.onReceiveValue("3")
        waitFor("the restore prompt") { ShadowAlertDialog.getLatestDialog().let { it !== failure && it?.isShowing == true } }
        val prompt = ShadowAlertDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // While the prompt is open, autosave is blocked and page 7 is marked as having unsaved
        // changes.
        assertTrue(editor.autosaveBlocked)
        assertTrue("7" in editor.pagesWithUnsavedChanges)

        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val js = editor.page.lastEvaluatedJavascript
        // Accepting sends load_version with the kept svg, where JSON encoding has escaped '/' as
        // '\/', and it lifts the autosave block.
        assertTrue(js, js.startsWith("AppBridge.editor.call('load_version', {") && "<svg id='kept'\\/>" in js)
        assertFalse(editor.autosaveBlocked)
    }

    // J30, J35
    @Test
    fun aPickedPhotoShowsAtOnceAndPaidMediaStaysUnlicensedForAFreeUser() {
        val editor = openEditor()
        editor.pageSays("loaded", """{"book_id": "abc123"}""")
        // picture writes a 40x30 PNG into the cache dir and returns that file, so a picked image
        // has real bytes to decode and upload.
        fun picture(name: String) = java.io.File(editor.cacheDir, name).apply { outputStream().use {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) } }

        // A double-tapped image: the photo picker opens for it, and the picked photo replaces it.
        editor.pageSays("selection.doubletap", """[{"id": "img1", "type": "image"}]""")
        // A double tap on an image opens PhotoPickerActivity for a result, with the EDITOR_IMAGE
        // flow.
        val picker = shadowOf(editor).nextStartedActivityForResult
        assertEquals(com.dorderio.app.activity.PhotoPickerActivity::class.java.name, picker.intent.component?.className)
        assertEquals("EDITOR_IMAGE", picker.intent.getStringExtra("argMediaPickingFlow"))
        val picked = android.net.Uri.fromFile(picture("beach.png"))
        // The content resolver's shadow is given a stream for the file URI, so the editor can read
        // the picked image through it.
        shadowOf(editor.contentResolver).registerInputStream(picked, java.io.FileInputStream(picked.path!!))
        // receiveResult hands the pick to the editor's result handling, as the picker would on
        // return.
        shadowOf(editor).receiveResult(picker.intent, android.app.Activity.RESULT_OK, Intent().setData(picked).putExtra("argMediaPickingFlow", "EDITOR_IMAGE"))
        waitFor("the picked photo in the editor") { editor.page.lastEvaluatedJavascript?.contains("img1") == true }
        // The photo is sent to the page first as base_64 data, while img1 waits in
        // pendingUploadIds.
        assertTrue(editor.page.lastEvaluatedJavascript.contains("base_64"))
        assertTrue("img1" in editor.pendingUploadIds)
        waitFor("the upload to end") { "img1" !in editor.pendingUploadIds }
        // When the upload ends, img1 leaves pendingUploadIds and the page is sent the uploaded
        // file's hosted URL.
        assertTrue(editor.page.lastEvaluatedJavascript.contains("amazonaws.com"))

        // A stock photo to pay for: it is placed, but stays on the list of media to license.
        editor.updateImage(Media(Media.typeOnlineUrl).apply { url = "${server.url}files/media/p1.jpg"; path = picture("p1.png").path
            // updateImage is called directly with a paid online Media that replaces img2 and
            // carries purchaseJson.
            willReplaceSvgId = "img2"; paid = true; purchaseJson = "{\"id\": \"p1\"}" }, null)
        waitFor("the paid photo in the editor") { editor.page.lastEvaluatedJavascript?.contains("img2") == true }
        // For a user who is not Pro, the image is placed, but licenses holds one paid entry and
        // img2 stays in replacingElementIds.
        assertEquals(1, editor.licenses.values.count { it.paid })
        assertTrue("img2" in editor.replacingElementIds)
        assertFalse(com.dorderio.app.utilities.isPro)
    }

    // J30
    @Test
    fun leavingWhileAPickedBackgroundUploadsAsksAndCancelDropsTheUpload() {
        val editor = openEditor()
        editor.pageSays("loaded", """{"book_id": "abc123"}""")
        // The Background button opens the photo picker with the EDITOR_BACKGROUND flow.
        editor.findViewById<View>(R.id.bBackground).performClick()
        val picker = shadowOf(editor).nextStartedActivityForResult
        assertEquals("EDITOR_BACKGROUND", picker.intent.getStringExtra("argMediaPickingFlow"))
        val file = java.io.File(editor.cacheDir, "wall.png").apply { outputStream().use {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) } }
        val picked = android.net.Uri.fromFile(file)
        shadowOf(editor.contentResolver).registerInputStream(picked, java.io.FileInputStream(file))
        shadowOf(editor).receiveResult(picker.intent, android.app.Activity.RESULT_OK, Intent().setData(picked).putExtra("argMediaPickingFlow", "EDITOR_BACKGROUND"))
        waitFor("the picked background in the editor") { editor.page.lastEvaluatedJavascript?.contains("'background'") == true }
        // The picked background reaches the page in a call that names 'background', and that same
        // key goes into pendingUploadIds.
        assertTrue("background" in editor.pendingUploadIds)

        // Back while it uploads: cancel or wait? Cancel drops the upload.
        editor.onBackPressed()
        val ask = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(editor.getString(R.string.photos_are_still_uploading_cancel_or_wait_q), shadowOf(ask).message.toString())
        // With an upload still pending, back asks whether to cancel or wait. The positive button
        // cancels and empties pendingUploadIds.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(editor.pendingUploadIds.isEmpty())
    }

    // J36
    @Test
    fun aReloadChecksTheScheduledPostsThatUseTheDesign() {
        val user = server.addUser("poster${System.nanoTime()}@example.com", "secret123").apply { roles += "ROLE_PRO" }
        signIn(user)
        // Two posts are stored for the user, and only the first is tied to this design, with
        // project abc123 and page 70.
        server.post(server.addPost(user, "Summer sale"))!!.put("project_id", "abc123").put("page_id", 70)
        server.post(server.addPost(user, "Other design"))!!.put("project_id", "zzz999").put("page_id", 80)
        val editor = openEditor()
        editor.pageSays("loaded", """{"book_id": "abc123"}""")
        // Once loaded, the editor looks up the posts that show this design.
        waitFor("the design's scheduled posts") { editor.scheduledPostIds == listOf(70L) }

        editor.pageSays("reload", "{}")
        // A reload event makes the editor force the page to reload and show its progress
        // indicator.
        assertEquals("AppBridge.editor.call('reload', 'force')", editor.page.lastEvaluatedJavascript)
        assertTrue(editor.isShowingProgress())
        // The next "loaded" report starts the scheduled-posts check, which ends with a dialog.
        editor.pageSays("loaded", """{"book_id": "abc123"}""")
        waitFor("the scheduled posts check") { (ShadowAlertDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog)?.isShowing == true }

        // The check fetches schedulepost/fetch with design_id 70, the page id stored on the post,
        // and then hides the progress indicator.
        assertTrue(server.received.any { it.path.endsWith("schedulepost/fetch?design_id=70") })
        assertFalse(editor.isShowingProgress())
        (ShadowAlertDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // Accepting the dialog opens ProjectScheduleComparisonActivity. Its "item" extra holds
        // this design's post and not the other one.
        val comparison = shadowOf(editor).nextStartedActivity
        assertEquals("com.dorderio.app.activity.main.ProjectScheduleComparisonActivity", comparison.component?.className)
        assertTrue(comparison.getStringExtra("item")!!.contains("Summer sale"))
        assertFalse(comparison.getStringExtra("item")!!.contains("Other design"))
    }

    // J32
    @Test
    fun aRestrictedElementListsItsAllowedOptionsAndThePickedOneGoesToTheEditor() {
        val editor = openEditor()
        editor.pageSays("loaded", """{"book_id": "abc123"}""")

        editor.pageSays("element.restricted", """{"id": "headline", "type": "text",
            "options": [{"id": "opt1", "name": "Grand opening"}, {"id": "opt2", "name": "Summer sale"}]}""")
        // The allowed options fill the rv inside flEditorPanel, one row per option, each labelled
        // with the option's name.
        val options = editor.findViewById<View>(R.id.flEditorPanel).findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rv)
        assertEquals(listOf("Grand opening", "Summer sale"), (0 until options.childCount).map {
            options.getChildAt(it).findViewById<android.widget.TextView>(R.id.tvLabel).text.toString() })

        options.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        ShadowLooper.idleMainLooper()
        val js = editor.page.lastEvaluatedJavascript
        assertTrue(js, js.startsWith("AppBridge.editor.call('restricted', {"))
        // Picking row 1 sends a restricted call with the element id, the option's name as value
        // and its id as option_id.
        assertTrue(js, "\"id\":\"headline\"" in js && "\"value\":\"Summer sale\"" in js && "\"option_id\":\"opt2\"" in js)
        // That pick also marks the design as modified.
        assertTrue(editor.designModified)
    }

    // J33
    @Test
    fun aStickerFoundInTheMarketplaceIsLicensedAndAddedToThePageWhileAPaidOneStaysLocked() {
        signIn(server.addUser("stickers${System.nanoTime()}@example.com", "secret123"))
        // A paid Vector item, v2, is added to server.media with a thumb URL. The v1 file checked
        // at the end is not added in this test.
        server.media += JSONObject().put("id", "v2").put("provider", "standin").put("type", "Vector").put("description", "crown icon")
            .put("paid", true).put("data", JSONObject().put("thumb", JSONObject().put("url", server.url + "files/media/v2.svg").put("width", 200).put("height", 200)))
        val editor = openEditor()
        editor.pageSays("loaded", """{"book_id": "abc123"}""")
        // Add element opens OnlineElementPicker in flEditorPanel.
        editor.findViewById<View>(R.id.bAddElement).performClick()
        ShadowLooper.idleMainLooper()
        val picker = editor.supportFragmentManager.findFragmentById(R.id.flEditorPanel) as com.dorderio.app.fragments.editor.OnlineElementPicker

        // The user searches the marketplace for icons: a free flower and a paid crown.
        com.dorderio.app.model.Event("cmdNewSearchString", data = "icon").post()
        // Row 1 having its image means the list shows at least two results.
        waitFor("the icons") { picker.recyclerView.findViewHolderForAdapterPosition(1)?.itemView?.findViewById<View>(R.id.ivImage) != null }
        assertTrue(server.received.any { it.path.contains("business/marketplace/search/Vector?query=icon") })
        fun tap(position: Int) = picker.recyclerView.findViewHolderForAdapterPosition(position)!!.itemView.performClick()

        // The paid crown (no price to license it with) is named as paid to a free user: nothing reaches the page.
        tap(1)
        waitFor("the paid notice") { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == "Use paid vector" }
        // Moving the looper one second ahead lets any delayed work run before the test checks that
        // the picker is still open, no progress shows and nothing was licensed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(picker.isAdded)
        assertFalse(editor.isShowingProgress())
        assertTrue(editor.licenses.isEmpty())

        // The user taps the flower once the list shows.
        waitFor("the list after the refusal") { picker.recycler?.isLoadingData != true && picker.recyclerView.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<View>(R.id.ivImage) != null }
        tap(0)
        // Tapping the free item sends exactly one purchase request and closes the picker.
        waitFor("the license") { server.received.count { it.path.contains("business/marketplace/purchase") } == 1 && !picker.isAdded }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val js = editor.page.lastEvaluatedJavascript
        // The page then gets an add call for the v1 svg as a sticker, with '/' escaped in the
        // JSON, and one license is recorded.
        assertTrue(js, js.startsWith("AppBridge.editor.call('add', {") && "media\\/v1.svg" in js && "\"sticker\"" in js)
        assertEquals(1, editor.licenses.size)
        assertTrue(editor.designModified)
    }

    // J34
    @Test
    fun pagesPickedInThePagesPickerAreSavedToAFileThroughThePage() {
        // project.id is set and three pages are parsed with Gson from the server design's JSON,
        // all before the editor opens.
        project.id = 7
        // A design of three pages as the stand-in server makes it
        val design = server.addDesign(server.addUser("picker${System.nanoTime()}@example.com", "secret1"), "Flyer", pages = 3)
        project.pages += com.google.gson.Gson().fromJson(design.getJSONArray("pages").toString(), Array<Page>::class.java)
        val editor = openEditor()
        editor.pageSays("loaded", """{"book_id": "abc123"}""")

        editor.exportSheetRow(editor.getString(R.string.save_as_s, "PNG"))
        // The Save as PNG row opens ProjectPagesPicker under the tag "pagesPicker".
        val picker = editor.supportFragmentManager.findFragmentByTag("pagesPicker") as com.dorderio.app.widget.ProjectPagesPicker
        // No page.changed has been sent, so only the first page starts ticked.
        assertEquals(listOf(true, false, false), picker.selected.toList())
        // The current page is ticked; the user ticks the third page too and confirms.
        picker.recyclerView.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        (ShadowAlertDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()

        // The chosen pages go to save_to_file as zero-based indexes, so the first and third pages
        // give [0,2].
        assertEquals("""AppBridge.editor.call('save_to_file', {"format":"png","pages":[0,2]})""", editor.page.lastEvaluatedJavascript)
    }

    // J23
    @Test
    fun aPagePickedInTheTemplatePickerIsAddedToTheOpenDesign() {
        val user = server.addUser("pages${System.nanoTime()}@example.com", "secret123")
        signIn(user)
        // The format is put on the server's design JSON before the hub lists it. The wait for
        // Cache.formats then makes sure the editor's formats are loaded before Add page.
        val design = server.addDesign(user, "Party flyer").put("format", "instagram_post")
        val controller = openFromProjectsList("Party flyer")
        val editor = controller.get()
        waitFor("the formats") { com.dorderio.app.model.Cache.formats.isNotEmpty() }

        editor.findViewById<View>(R.id.bAddPage).performClick()
        // PickTemplateActivity is built from the intent the editor started. In it, the template
        // with id 1 is found among the Templates fragment's items and tapped once its row is
        // bound.
        val picker = Robolectric.buildActivity(com.dorderio.app.activity.PickTemplateActivity::class.java, shadowOf(editor).nextStartedActivity).setup().get()
        val templates = picker.supportFragmentManager.fragments.filterIsInstance<com.dorderio.app.fragments.Templates>().first()
        val list = picker.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rv)
        val template = { templates.items.indexOfFirst { (it as? com.dorderio.app.model.Template)?.id == 1L } }
        waitFor("the format's template") { template() >= 0 && list.findViewHolderForAdapterPosition(template()) != null }
        list.findViewHolderForAdapterPosition(template())!!.itemView.performClick()
        ShadowLooper.idleMainLooper()
        var back: Intent? = null
        // The picker hands its result back by starting DesignEditorActivity again. The wait polls
        // the picker's started activities and keeps the match in back.
        waitFor("the editor again") { shadowOf(picker).nextStartedActivity?.also { back = it }?.component?.className == DesignEditorActivity::class.java.name }
        // The intent sent back carries the open design's id.
        assertEquals(design.getString("encoded_id"), back!!.getStringExtra("argProjectId"))

        // The running editor takes the picker's intent and adds the page to the open design.
        controller.newIntent(back)
        val js = editor.page.lastEvaluatedJavascript
        assertTrue(js, js.startsWith("AppBridge.project.call('design', 'add'"))
    }

    // J29
    @Test
    fun eachViewOfTheElementPanelActs() {
        signIn(server.addUser("panel${System.nanoTime()}@example.com", "secret123").also { server.addDesign(it, "Poster") })
        val editor = openFromProjectsList("Poster").get()

        editor.pageSays("selection.tap", """[{"id": "img1", "type": "image"}]""")
        val panel = editor.findViewById<android.view.ViewGroup>(R.id.llElementPanel)
        assertEquals(View.VISIBLE, panel.visibility)
        // With an image selected, each child view of the panel must have a click listener.
        assertTrue((0 until panel.childCount).all { panel.getChildAt(it).hasOnClickListeners() })
    }

    // J29
    @Test
    fun aTappedBackgroundTakesTheColourPickedFromTheBrandKit() {
        // A business user is given a palette brand asset that holds one colour, #FF3366.
        val user = server.addUser("colour${System.nanoTime()}@example.com", "secret123").apply { roles += "ROLE_BUSINESS" }
        signIn(user)
        server.addDesign(user, "Banner")
        server.addBrandAsset(user, "palettes", JSONObject().put("name", "Summer").put("colors", org.json.JSONArray().put(JSONObject().put("id", 5).put("hex", "#FF3366"))))
        val editor = openFromProjectsList("Banner").get()

        // The background is tapped twice before BrandKitColors is expected in flEditorPanel.
        repeat(2) { editor.pageSays("selection.tap", """[{"id": "background", "type": "background"}]""") }
        ShadowLooper.idleMainLooper()
        val colours = editor.supportFragmentManager.findFragmentById(R.id.flEditorPanel) as com.dorderio.app.fragments.library.BrandKitColors
        // row finds the item whose colour is 0xFFFF3366, which is #FF3366 with full alpha, maps
        // its index through the recycler's getAdapterPosition and returns the bound view holder,
        // or null until that row is bound.
        val row = { colours.recyclerView.findViewHolderForAdapterPosition(colours.recycler!!.getAdapterPosition(colours.items.indexOfFirst { it.color == 0xFFFF3366.toInt() })) }
        // The looper is idled on every poll, so the palette's load can reach the list between
        // checks.
        waitFor("the palette's colour") { ShadowLooper.idleMainLooper(); colours.items.any { it.color == 0xFFFF3366.toInt() } && row() != null }
        row()!!.itemView.performClick()
        ShadowLooper.idleMainLooper()

        // Picking the palette colour sends the same background call as the colour-list event does,
        // with #FF3366.
        assertEquals("AppBridge.editor.call('background', {'color' : '#FF3366'})", editor.page.lastEvaluatedJavascript)
        // The colours leave the panel; the editor stays open.
        assertNull(editor.supportFragmentManager.findFragmentById(R.id.flEditorPanel))
        assertFalse(editor.isFinishing)

        // Back with the colours shown closes them; the editor stays open.
        editor.pageSays("selection.tap", """[{"id": "background", "type": "background"}]""")
        editor.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertNull(editor.supportFragmentManager.findFragmentById(R.id.flEditorPanel))
        assertFalse(editor.isFinishing)
    }

    // J69: the export fails (the design is no longer the user's); its Retry says it is a retry, and a retry that fails too offers Contact, which opens the support form.
    @Test
    fun aFailedExportOffersRetryAndARetryThatFailsAgainOffersContact() {
        val user = server.addUser("retry${System.nanoTime()}@example.com", "secret123")
        signIn(user)
        val design = server.addDesign(user, "Promo")
        val editor = openFromProjectsList("Promo").get()
        // A package is installed in the shadow package manager, so the export sheet offers a share
        // row for it.
        shadowOf(editor.packageManager).installPackage(android.content.pm.PackageInfo().apply { packageName = "com.instagram.android" })
        // created_by_id changes on the server only after the editor has opened, so only the export
        // sees the change.
        design.put("created_by_id", 0)

        editor.exportSheetRow("Instagram")
        // The page's answer to the editor's script is given as an empty JSON array. Idling then
        // lets the editor start its export service.
        editor.page.lastEvaluatedJavascriptCallback.onReceiveValue("[]")
        ShadowLooper.idleMainLooper()
        val notices = shadowOf(editor.getSystemService(NotificationManager::class.java))
        fun actions() = notices.allNotifications.flatMap { it.actions?.toList().orEmpty() }
        // run builds DownloadProjectService with the intent, creates it and calls onStartCommand
        // directly, so the service's work happens inside the test.
        fun run(intent: Intent) = Robolectric.buildService(com.dorderio.app.network.DownloadProjectService::class.java, intent).create().get().onStartCommand(intent, 0, 1)

        run(shadowOf(editor.application).nextStartedService)
        waitFor("the failed export's Retry") { actions().isNotEmpty() }
        val retry = actions().single()
        assertEquals(editor.getString(R.string.retry), retry.title.toString())
        val again = shadowOf(retry.actionIntent).savedIntent
        // The first failure posts a single action, Retry, whose intent carries fromRetry set to
        // true.
        assertTrue(again.getBooleanExtra("fromRetry", false))

        run(again)
        // Running that retry intent fails as well, and this time a Contact action is posted.
        waitFor("the failed retry's Contact") { actions().any { it.title.startsWith("Contact") } }

        // Contact opens the main hub through the redirect, and the hub opens the support form.
        val redirect = Robolectric.buildActivity(RedirectActivity::class.java, shadowOf(actions().first { it.title.startsWith("Contact") }.actionIntent).savedIntent).setup().get()
        val hub = Robolectric.buildActivity(MainActivity::class.java, shadowOf(redirect).nextStartedActivity).setup().get()
        waitFor("the support form") { shadowOf(hub).nextStartedActivity?.component?.className == org.rm3l.maoni.ui.MaoniActivity::class.java.name }
    }

    // J35, J69: the current page is exported by the server as a JPG of the design's size
    @Test
    fun aShareToAnInstalledAppHandsTheExportedFileToItAndItsNoticeOpensIt() {
        val user = server.addUser("share${System.nanoTime()}@example.com", "secret123")
        signIn(user)
        server.addDesign(user, "Sale").put("format", 2) // the Facebook cover format, 1200 x 628
        val editor = openFromProjectsList("Sale").get()
        shadowOf(editor.packageManager).installPackage(android.content.pm.PackageInfo().apply { packageName = "com.instagram.android" })

        editor.exportSheetRow("Instagram")
        // As in the previous test, the page's answer is an empty array, and the started export
        // service is then run by hand.
        editor.page.lastEvaluatedJavascriptCallback.onReceiveValue("[]")
        ShadowLooper.idleMainLooper()
        val started = shadowOf(editor.application).nextStartedService
        val service = Robolectric.buildService(com.dorderio.app.network.DownloadProjectService::class.java, started).create()
        service.get().onStartCommand(started, 0, 1)
        // The wait ends once the service's downloaded map holds the exported file.
        waitFor("the exported file") { service.get().downloaded.isNotEmpty() }
        // The export request's body asks for pages [0], the current page.
        assertEquals("[0]", JSONObject(String(server.received.last { it.path.endsWith("design/export") }.body)).getJSONArray("pages").toString())
        // The exported file is read with ImageIO, and its width and height must match the design's
        // format.
        assertEquals(1200 to 628, javax.imageio.ImageIO.read(service.get().downloaded.values.first()).let { it.width to it.height })

        // The started activity carries the share intent under EXTRA_INTENT. That intent is an
        // ACTION_SEND aimed at the installed package.
        val share = shadowOf(editor.application).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("com.instagram.android", share.`package`)
        val notice = shadowOf(editor.getSystemService(NotificationManager::class.java)).allNotifications.last()
        // The last notification's content intent is an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(notice.contentIntent).savedIntent.action)
        // The service controller is destroyed at the end, which ends the service built for this
        // test.
        service.destroy()
    }
}
