/*
 * Drives the PDF tools flows inside Robolectric against a local test server. Each test signs in a
 * new user, opens FabContainerActivity or the main screen, and supplies picked PDFs as file Uris
 * written under the activity's external files directory. It then waits on the server's recorded
 * requests, on toasts, dialogs and started activities, or on queued service intents. Started
 * services are taken from the shadow application's queue and run by calling onStartCommand
 * directly, after which the service's downloaded map is checked. PdfWork builds, protects and
 * counts the pages of the test PDFs, and one test registers itself on the EventBus to collect
 * cmdPdfImportSuccess events through onEventMainThread.
 */
package com.dorderio.app.fragments

import android.app.AlertDialog
import android.content.DialogInterface
import android.net.Uri
import android.widget.EditText
import com.dorderio.app.toolsTabFromLauncher
import com.dorderio.app.Screen
import com.dorderio.app.activity.FabContainerActivity
import com.dorderio.app.activity.PdfImportActivity
import com.dorderio.app.network.PdfImportService
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.model.SecurityAction
import com.dorderio.app.network.PdfConvertService
import com.dorderio.app.network.PdfMergeService
import com.dorderio.core.base.prefs
import com.dorderio.core.util.withArgs
import com.dorderio.menus.R
import com.dorderio.standin.StandInServerTest
import com.dorderio.standin.server.PdfWork
import com.dorderio.standin.server.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * J66/J67: the PDF tools screen (UserPdfs, from the main screen's More tab) of a signed-in free user, against the stand-in
 * server's PDF work: picked PDFs are uploaded and imported, merged into one that is downloaded; a
 * protected PDF opens only with its password; protecting a PDF is a premium download.
 */
@RunWith(RobolectricTestRunner::class)
class PdfToolsTest : StandInServerTest() {
    /**
     * Replaced before each test; the split test adds ROLE_PRO and signs in again, and the reward
     * test sets freePdfDownloads on it.
     */
    private lateinit var user: StandInServer.User

    @Before
    fun signInFreeUser() {
        // nanoTime keeps each test's address distinct on the shared server.
        user = server.addUser("pdf${System.nanoTime()}@example.com", "secret123")
        signIn(user)
    }

    /** A PDF the user picks from the device. */
    private fun picked(activity: android.app.Activity, name: String, bytes: ByteArray): Uri =
        Uri.fromFile(File(activity.getExternalFilesDir(null), name).apply { writeBytes(bytes) })

    /**
     * Hosts a new UserPdfs, built for USER_PDFS with the given arguments, in a new
     * FabContainerActivity. commitNow and then idling the main looper let the fragment start its
     * first work before the caller begins waiting on it. Every call creates another activity, so
     * pressImported ends up with two.
     */
    private fun openTools(vararg args: Pair<String, Any?>): Pair<FabContainerActivity, UserPdfs> {
        val activity = Robolectric.buildActivity(FabContainerActivity::class.java).setup().get()
        // The argument pairs choose the tool, for example argPdfConvertAction with
        // MERGE_PDF.ordinal puts the screen into merge selection.
        val pdfs = (Screen.USER_PDFS.create() as UserPdfs).withArgs(*args)
        activity.supportFragmentManager.beginTransaction().replace(R.id.container, pdfs).commitNow()
        ShadowLooper.idleMainLooper()
        return activity to pdfs
    }

    /**
     * Delivers the choice as a cmdFileSelected event carrying this fragment's hashCode and the
     * Uri, skipping the document picker.
     */
    private fun pick(pdfs: UserPdfs, uri: Uri) = Event("cmdFileSelected", null, pdfs.hashCode(), null, uri).send()

    /** Imports the PDF [name] through the merge screen, then opens the tools' screen of [args] and presses that PDF there. */
    private fun pressImported(name: String, pdf: ByteArray, vararg args: Pair<String, Any?>): FabContainerActivity {
        // In merge mode the screen opens an action mode that accepts picked files, which is how
        // the PDF gets imported.
        val (activity, pdfs) = openTools("argPdfConvertAction" to PdfConvertService.Action.MERGE_PDF.ordinal)
        waitFor("the merge selection") { pdfs.actionMode != null }
        pick(pdfs, picked(activity, name, pdf))
        // A selection of one means the import has finished and the PDF was selected.
        waitFor("the PDF imported") { pdfs.selection.size == 1 }
        // Finishing the action mode leaves merge mode without starting a merge, so only the import
        // remains.
        pdfs.actionMode?.finish()
        ShadowLooper.idleMainLooper()

        // The second screen loads its own list, so the code waits for the imported title to show
        // up before pressing it.
        val (toolActivity, tool) = openTools(*args)
        waitFor("the imported PDF listed") { tool.items.any { (it as? Project)?.title == name } }
        val imported = tool.items.first { (it as? Project)?.title == name }
        // Passes the index together with the item, as a tap on that cell would; callers check what
        // the tool starts in response.
        tool.onCellPress(tool.items.indexOf(imported), imported)
        return toolActivity
    }

    @Test
    fun twoPickedPdfsAreImportedMergedAndDownloaded() {
        val activity = toolsTabFromLauncher()
        activity.findViewById<android.view.View>(R.id.cvMergePdf).performClick()
        waitFor("the merge selection") { (activity.currentFragment as? UserPdfs)?.actionMode != null }
        val pdfs = activity.currentFragment as UserPdfs

        // The add button opens the document picker; each picked PDF is imported and selected.
        listOf("Report" to 2, "Appendix" to 1).forEachIndexed { i, (name, pages) ->
            activity.findViewById<android.view.View>(R.id.bAddMain).performClick()
            // The add button must have asked for ACTION_OPEN_DOCUMENT, and the result below
            // answers that same intent.
            val chooser = shadowOf(activity).nextStartedActivityForResult
            assertEquals(android.content.Intent.ACTION_OPEN_DOCUMENT, chooser.intent.action)
            // receiveResult hands back the file Uri as if the user had chosen it in the picker.
            shadowOf(activity).receiveResult(chooser.intent, android.app.Activity.RESULT_OK,
                android.content.Intent().setData(picked(activity, "$name.pdf", PdfWork.create(name, pages))))
            // The count must reach i + 1 (1 after Report, 2 after Appendix) before the next pick,
            // so the imports do not overlap.
            waitFor("$name imported and selected") { pdfs.selection.size == i + 1 }
        }
        // The selection holds indices into items, and their titles come back in the order of
        // picking.
        assertEquals(listOf("Report.pdf", "Appendix.pdf"), pdfs.selection.map { (pdfs.items[it] as Project).title })

        // A RoboMenuItem with R.id.merge stands for tapping merge in the action mode.
        pdfs.onActionItemClicked(pdfs.actionMode, RoboMenuItem(R.id.merge))
        var started: android.content.Intent? = null
        // also stores the intent in started, because the lambda runs again on every retry and each
        // poll removes the entry from the queue.
        waitFor("the merge to start") { shadowOf(activity.application).nextStartedService?.also { started = it } != null }
        assertEquals(PdfMergeService::class.java.name, started!!.component?.className)

        val merge = Robolectric.buildService(PdfMergeService::class.java, started).create().get()
        merge.onStartCommand(started, 0, 1)
        // The merge is complete once the service has saved a file into downloaded.
        waitFor("the merged PDF downloaded") { merge.downloaded.isNotEmpty() }
        // 2 pages from Report plus 1 from Appendix make 3.
        assertEquals(3, PdfWork.pageCount(merge.downloaded.values.first().readBytes()))
    }

    /** From the tools' Edit PDF card the user picks a PDF ([missingFont]: using a font it does not hold); the main screen is returned. */
    private fun editPdfCardPicks(missingFont: String?): com.dorderio.app.activity.main.MainActivity {
        val activity = toolsTabFromLauncher()
        activity.findViewById<android.view.View>(R.id.cvEditPdf).performClick()
        // The Edit PDF card opens the ImportPdf fragment, and its first child starts the picker.
        waitFor("the import screen") { activity.currentFragment is ImportPdf }
        ((activity.currentFragment as ImportPdf).requireView() as android.view.ViewGroup).getChildAt(0).performClick()
        val chooser = shadowOf(activity).nextStartedActivityForResult
        // Removing the picker's intent means that later nextStartedActivity reads return only what
        // the pick leads to.
        shadowOf(activity).clearNextStartedActivities()
        shadowOf(activity).receiveResult(chooser.intent, android.app.Activity.RESULT_OK,
            android.content.Intent().setData(picked(activity, "Brochure.pdf", PdfWork.create("Brochure", 1, missingFont = missingFont))))
        return activity
    }

    @Test
    fun aPdfPickedFromTheEditPdfCardOpensInTheEditor() {
        val activity = editPdfCardPicks(null)
        var editor: android.content.Intent? = null
        // The intent is kept on the first non-null poll, because each read removes it from the
        // queue.
        waitFor("the editor") { shadowOf(activity).nextStartedActivity?.also { editor = it } != null }
        assertEquals("com.dorderio.app.activity.main.DesignEditorActivity", editor!!.component?.className)
        // argProject is a JSON string whose name is the picked file's name.
        assertEquals("Brochure.pdf", org.json.JSONObject(editor!!.getStringExtra("argProject")!!).getString("name"))
    }

    // J86: with S3 and the direct upload both down, the PDF picked from Edit PDF fails on the screen, with a notice.
    @Test
    fun aPickedPdfWhoseUploadsBothFailSaysSo() {
        // Requests to these hosts fail, so both upload routes for the picked PDF fail.
        server.downHosts += listOf("amazonaws.com", "tools.app.example")
        try {
            val activity = editPdfCardPicks(null)
            waitFor("the failure's notice") { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.terrible_failure) }
            // The directupload path was still requested, which shows the second route was tried.
            assertTrue(server.received.any { it.path.endsWith("versionphoto/directupload") })
            // No editor or other activity starts after the failure.
            assertEquals(null, shadowOf(activity).nextStartedActivity)
        } finally {
            // The list is cleared even when an assert fails, so later tests reach both hosts
            // again.
            server.downHosts.clear()
        }
    }

    /** The fonts screen that opens for a picked PDF using a font it does not hold. */
    private fun fontsScreenOfPickedPdf(): Pair<android.content.Intent, PdfImportActivity> {
        // Garamond is the font the PDF uses without carrying it, and it triggers the fonts screen.
        val activity = editPdfCardPicks("Garamond")
        var fonts: android.content.Intent? = null
        waitFor("the fonts screen") { shadowOf(activity).nextStartedActivity?.also { fonts = it } != null }
        assertEquals(PdfImportActivity::class.java.name, fonts!!.component?.className)
        // PdfImportActivity is built from the captured intent, because Robolectric does not launch
        // it by itself.
        val screen = Robolectric.buildActivity(PdfImportActivity::class.java, fonts).setup().get()
        // Each retry advances the looper by 16 ms; more than one attached row means the font rows
        // are present under the first row.
        waitFor("the font rows under the leading row") { ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS); screen.rows().size > 1 }
        return fonts!! to screen
    }

    /**
     * Returns only the child views the RecyclerView has laid out, not every adapter item.
     */
    private fun PdfImportActivity.rows() = findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rv).let { list -> (0 until list.childCount).map { list.getChildAt(it) } }

    @Test
    fun missingFontsAreHandedToTheUserThenTheImportRuns() {
        val (fonts, screen) = fontsScreenOfPickedPdf()
        val rows = screen.rows()

        // "Use as is": the user confirms the rights to the fonts, then the import starts and the app goes to the PDFs.
        rows.firstNotNullOf { it.findViewById<android.view.View>(R.id.bSkip) }.performClick()
        val question = ShadowDialog.getLatestDialog() as AlertDialog
        // Walks the dialog's view tree one level at a time, where each level is the children of
        // the previous one. The walk stops at an empty level, and flatten yields every view so
        // that the first CheckBox found can be ticked.
        generateSequence(listOf(question.window!!.decorView)) { views -> views.flatMap { v ->
            (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map { g.getChildAt(it) } } ?: emptyList() }.takeIf { it.isNotEmpty() } }
            .flatten().filterIsInstance<android.widget.CheckBox>().first().isChecked = true
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // Choosing "use as is" starts the import service itself rather than opening another
        // screen.
        val import = shadowOf(screen.application).nextStartedService
        assertEquals(PdfImportService::class.java.name, import.component?.className)
        assertTrue(screen.isFinishing)
        // Ticking the box stores rights for all future PDFs under this key.
        assertTrue(prefs().getBoolean("prefsKeyHasAllFuturePdfFontsRights", false))
        // The default is true, so reading false shows that the per-URL key was written false for
        // this file.
        assertEquals(false, prefs().getBoolean("prefsKeyPdfSwappedFontsForUrl_" + fonts.getStringExtra("item"), true))

        // Requests after this index are the ones the service sends.
        val before = server.received.size
        val service = Robolectric.buildService(PdfImportService::class.java, import).create().get()
        service.onStartCommand(import, 0, 1)
        waitFor("the imported design") { server.received.drop(before).any { it.path.endsWith("/pdf/import") } }
        // The import request carries the picked file's name in its JSON body.
        assertEquals("Brochure.pdf", org.json.JSONObject(String(server.received.drop(before).first { it.path.endsWith("/pdf/import") }.body)).getString("name"))

        // The app goes to the PDFs.
        val main = Robolectric.buildActivity(com.dorderio.app.activity.main.MainActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        // The main screen reached through the started intent ends on the PDFs list.
        waitFor("the PDFs") { main.currentFragment is UserPdfs }
    }

    /**
     * Filled only by onEventMainThread while this test is registered on the EventBus.
     */
    private val imported = mutableListOf<org.json.JSONObject>()

    /**
     * EventBus finds this method by its name through reflection, so nothing in the code calls it
     * directly.
     */
    @Suppress("unused")
    fun onEventMainThread(event: Event) {
        // Only cmdPdfImportSuccess events whose data is a JSONObject are kept.
        if (event.name == "cmdPdfImportSuccess") (event.data as? org.json.JSONObject)?.let { imported += it }
    }

    @Test
    fun replaceFontsForMeSwapsTheMissingFontOnTheServer() {
        val (_, screen) = fontsScreenOfPickedPdf()
        // The swap button starts the import without asking for font rights.
        screen.rows().firstNotNullOf { it.findViewById<android.view.View>(R.id.bSwap) }.performClick()
        ShadowLooper.idleMainLooper()
        val import = shadowOf(screen.application).nextStartedService
        // Registered just before the service runs and unregistered in the finally block, so this
        // test object stops receiving events afterwards.
        de.greenrobot.event.EventBus.getDefault().register(this)
        val service = Robolectric.buildService(PdfImportService::class.java, import).create()
        try {
            service.get().onStartCommand(import, 0, 1)
            waitFor("the imported design") { imported.isNotEmpty() }
        } finally { de.greenrobot.event.EventBus.getDefault().unregister(this); service.destroy() }
        // The last import request asks the server to swap the fonts.
        assertTrue(org.json.JSONObject(String(server.received.last { it.path.endsWith("/pdf/import") }.body)).getBoolean("was_swapped"))
        // The success event shows Garamond mapped to Helvetica and no missing fonts left.
        assertEquals("Helvetica", imported.single().getJSONObject("replaced_fonts").getString("Garamond"))
        assertEquals(false, imported.single().getBoolean("has_missing_fonts"))
    }

    @Test
    fun aMissingFontReplacedWithAGoogleFontGoesToTheKitAndTheImport() {
        val (_, screen) = fontsScreenOfPickedPdf()
        screen.rows().firstNotNullOf { it.findViewById<android.view.View>(R.id.bReplaceWithGoogleFont) }.performClick()
        ShadowLooper.idleMainLooper()
        // The replace button opens a GoogleFontPicker fragment on the fonts screen.
        val picker = screen.supportFragmentManager.fragments.first { it is com.dorderio.app.fragments.library.GoogleFontPicker }
        // The font list is the picker view's second child, and it fills in asynchronously.
        val list = (picker.requireView() as android.view.ViewGroup).getChildAt(1) as android.widget.ListView
        waitFor("the Google fonts") { (list.adapter?.count ?: 0) > 0 }
        // Finds Lobster's position in the loaded list so the click goes to that row.
        val lobster = (0 until list.adapter.count).first { list.adapter.getItem(it) == "Lobster" }
        list.performItemClick(list.adapter.getView(lobster, null, list), lobster, lobster.toLong())

        // The fonts screen finishes once the replacement has been handled.
        waitFor("the import") { screen.isFinishing }
        // A POST to a fonts path with Lobster in its body shows the chosen font was added.
        assertTrue(server.received.any { it.method == "POST" && it.path.endsWith("/fonts") && "Lobster" in String(it.body) })
        val import = shadowOf(screen.application).nextStartedService
        val service = Robolectric.buildService(PdfImportService::class.java, import).create()
        service.get().onStartCommand(import, 0, 1)
        waitFor("the imported design") { server.received.any { it.path.endsWith("/pdf/import") && "Lobster" in String(it.body) } }
        val body = org.json.JSONObject(String(server.received.last { it.path.endsWith("/pdf/import") }.body))
        // The import body maps the missing Garamond to the Lobster family.
        assertEquals("Lobster", body.getJSONObject("fonts").getJSONObject("Garamond").getString("family"))
        // Waits for a notification whose flags lack FLAG_ONGOING_EVENT, meaning the service has
        // left its running notice and shown a final one.
        waitFor("the import's answer") { shadowOf(screen.getSystemService(android.app.NotificationManager::class.java)).allNotifications.any { it.flags and android.app.Notification.FLAG_ONGOING_EVENT == 0 } }
        service.destroy()
    }

    @Test
    fun splitPdfKeepsThePagesAProUserPicks() {
        // The role is added on the server, and the new sign-in lets the app read it.
        user.roles += "ROLE_PRO"
        signIn(user)
        val activity = toolsTabFromLauncher()
        activity.findViewById<android.view.View>(R.id.cvSplitPdf).performClick()
        waitFor("the split selection") { (activity.currentFragment as? UserPdfs)?.actionMode != null }
        val pdfs = activity.currentFragment as UserPdfs
        activity.findViewById<android.view.View>(R.id.bAddMain).performClick()
        // Answers the document picker with a 3-page PDF.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, android.app.Activity.RESULT_OK,
            android.content.Intent().setData(picked(activity, "Report.pdf", PdfWork.create("Report", 3))))

        // The imported PDF asks which pages to keep (the first is ticked); the user ticks the third too.
        var picker: com.dorderio.app.widget.ProjectPagesPicker? = null
        // The pages picker is a child fragment of UserPdfs found by the pagesPicker tag.
        waitFor("the pages picker") { (pdfs.childFragmentManager.findFragmentByTag("pagesPicker") as? com.dorderio.app.widget.ProjectPagesPicker)?.also { picker = it } != null }
        ShadowLooper.idleMainLooper()
        // Position 2 is the third page; the first page starts ticked, so pages 1 and 3 are kept.
        picker!!.recyclerView.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        (org.robolectric.shadows.ShadowAlertDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        var started: android.content.Intent? = null
        // Drains the started services until none are left and keeps the first PdfExportService,
        // skipping any others queued before it.
        waitFor("the export to start") { generateSequence { shadowOf(activity.application).nextStartedService }
            .firstOrNull { it.component?.className == com.dorderio.app.network.PdfExportService::class.java.name }?.also { started = it } != null }
        val service = Robolectric.buildService(com.dorderio.app.network.PdfExportService::class.java, started).create()
        val export = service.get()
        export.onStartCommand(started, 0, 1)
        waitFor("the split PDF downloaded") { export.downloaded.isNotEmpty() }
        // The kept pages 1 and 3 make a 2-page download.
        assertEquals(2, PdfWork.pageCount(export.downloaded.values.first().readBytes()))
        service.destroy()
    }

    @Test
    fun aProtectedPdfOpensOnlyWithItsPassword() {
        val before = server.received.size
        val (activity, pdfs) = openTools("argPdfConvertAction" to PdfConvertService.Action.MERGE_PDF.ordinal)
        waitFor("the merge selection") { pdfs.actionMode != null }

        // The PDF is protected with the password "right", so the "wrong" entry below must be
        // refused.
        pick(pdfs, picked(activity, "Locked.pdf", PdfWork.protect(PdfWork.create("Locked", 2), "right")))
        // A ProgressDialog can appear first, so the wait holds out for a showing dialog of another
        // kind.
        waitFor("the password question") { ShadowDialog.getLatestDialog().let { it?.isShowing == true && it !is android.app.ProgressDialog } }
        val question = ShadowDialog.getLatestDialog() as AlertDialog
        val field = generateSequence(listOf(question.window!!.decorView)) { views -> views.flatMap { v ->
            (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map { g.getChildAt(it) } } ?: emptyList() }.takeIf { it.isNotEmpty() } }
            .flatten().filterIsInstance<EditText>().first()
        field.setText("wrong")
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.incorrect_password) }
        // A refused password leaves nothing selected.
        assertTrue(pdfs.selection.isEmpty())
        // No import request is sent for the locked file.
        assertTrue(server.received.drop(before).none { it.path.endsWith("/pdf/import") })
    }

    @Test
    fun aPdfIsConvertedToImagesForAFreeUser() {
        // Convert to JPG is free: the PDF's page is rendered by the server and downloaded.
        val convertActivity = pressImported("Menu.pdf", PdfWork.create("Menu", 1), "argPdfConvertAction" to PdfConvertService.Action.PDF_TO_JPG.ordinal)
        // The imported PDF pressed on the JPG tool starts the export service.
        var started: android.content.Intent? = null
        waitFor("the export to start") { shadowOf(convertActivity.application).nextStartedService?.also { started = it } != null }
        val export = Robolectric.buildService(com.dorderio.app.network.PdfExportService::class.java, started).create().get()
        export.onStartCommand(started, 0, 1)
        waitFor("the image downloaded") { export.downloaded.isNotEmpty() }
        val image = export.downloaded.values.first()
        // The downloaded file has a .jpg name.
        assertTrue(image.name.endsWith(".jpg"))
        // The page as rendered from the PDF (a letter-size page at 72 dpi).
        val size = javax.imageio.ImageIO.read(image).let { it.width to it.height }
        assertEquals(612 to 792, size)
    }

    @Test
    fun aFreeDownloadTheServerGivesLeadsToTheRewardInsteadOfTheUpgrade() {
        user.freePdfDownloads = 1 // the test's own call on the server
        val shrinkActivity = pressImported("Flyer.pdf", PdfWork.create("Flyer", 1), "argPdfConvertAction" to PdfConvertService.Action.SHRINK_PDF.ordinal)
        // A CreditReward fragment appears on the screen that was pressed.
        waitFor("the reward") { shrinkActivity.supportFragmentManager.fragments.any { it is com.dorderio.app.fragments.CreditReward } }
        // The app asked the server for a download before it showed the reward.
        assertTrue(server.received.any { it.path.endsWith("/pdf/download/request") })
        // Drains every started activity and finds no upgrade screen among them.
        assertTrue(generateSequence { shadowOf(shrinkActivity).nextStartedActivity }.none { it.component?.className == "com.dorderio.app.activity.UpgradeOfferActivity" })
    }

    @Test
    fun protectingAPdfIsLockedForAFreeUser() {
        val before = server.received.size
        val protectActivity = pressImported("Contract.pdf", PdfWork.create("Contract", 1), "argPdfSecurityAction" to SecurityAction.PROTECT.ordinal)

        // The press on a free account starts the upgrade offer directly.
        val upgrade = shadowOf(protectActivity).nextStartedActivity
        assertEquals("com.dorderio.app.activity.UpgradeOfferActivity", upgrade.component?.className)
        // No protect request reaches the server after the press.
        assertTrue(server.received.drop(before).none { it.path.endsWith("/pdf/protect") })
    }
}
