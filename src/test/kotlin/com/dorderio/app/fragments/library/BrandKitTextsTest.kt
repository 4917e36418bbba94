package com.dorderio.app.fragments.library

import com.dorderio.menus.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * J41: a smart text is added from the hub's Smart text page (its add tile's dialog, or its add row once the kit has
 * texts); a blank one is refused with a message; a text's options list each action once and act on that text.
 */
@RunWith(RobolectricTestRunner::class)
class BrandKitTextsTest : BrandKitTestBase() {

    @Test
    fun addsASmartTextAndRefusesABlankOne() {
        paid()
        val texts = openBrandAssets().page<BrandKitTexts>("Smart text")
        waitFor("the texts fetched") { texts.hasFetched() }

        tapAddTile(texts)
        answerDialog("   ")
        assertEquals(main.getString(R.string.must_not_be_empty), ShadowToast.getTextOfLatestToast())
        assertFalse(server.received.any { it.method == "POST" && it.path.endsWith("/texts") })

        tapAddTile(texts)
        answerDialog("Call us today")
        waitFor("the text stored") { server.brandAssets("texts").any { it.optString("content") == "Call us today" } }
        waitFor("the text listed") { "Call us today" in texts.recyclerView.texts() }
    }

    /** A paying user's Smart text page, listing the one text of the kit ("Open daily"). */
    private fun kitWithOneText(): BrandKitTexts {
        paid()
        server.addBrandAsset(user, "texts", JSONObject().put("type", "TEXT").put("content", "Open daily"))
        val texts = openBrandAssets().page<BrandKitTexts>("Smart text")
        waitFor("the text listed") { "Open daily" in texts.recyclerView.texts() }
        return texts
    }

    @Test
    fun aKitWithTextsKeepsItsAddRowAfterAPull() {
        val texts = kitWithOneText()
        val fetches = { server.received.count { it.method == "GET" && "/texts" in it.path } }
        val asked = fetches()
        pull(texts)
        waitFor("the texts fetched again") { fetches() > asked && !(texts.recyclerView.parent as androidx.swiperefreshlayout.widget.SwipeRefreshLayout).isRefreshing && "Open daily" in texts.recyclerView.texts() }

        addFromAddRow(texts, "Visit us")
        waitFor("the text stored") { server.brandAssets("texts").any { it.optString("content") == "Visit us" } }
    }

    /** Adds [text] from the row after the folders row */
    private fun addFromAddRow(texts: BrandKitTexts, text: String) {
        val addRow = { texts.recyclerView.findViewHolderForAdapterPosition(1) }
        waitFor("the add row") { org.robolectric.shadows.ShadowLooper.idleMainLooper(); addRow() != null }
        addRow()!!.itemView.performClick()
        answerDialog(text)
        // The list lays its new row out on a frame: each check lets one pass.
        waitFor("$text listed") { org.robolectric.shadows.ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS); text in texts.recyclerView.texts() }
    }

    @Test
    fun aRowsOptionsActOnItsOwnTextAfterAnInsert() {
        val call = server.addBrandAsset(user, "texts", JSONObject().put("type", "TEXT").put("content", "Call us on 555-0100"))
        val texts = kitWithOneText()
        addFromAddRow(texts, "Fresh bread at 7")

        texts.recyclerView.rowWith("Call us on 555-0100").findViewById<android.view.View>(R.id.bMore).performClick()
        org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.delete, 0)
        waitFor("the text removed") { server.received.any { it.method == "DELETE" && it.path.endsWith("/texts/${call.getLong("id")}") } }
    }

    @Test
    fun aTextsOptionsListEachActionOnce() {
        val texts = kitWithOneText()

        texts.recyclerView.rowWith("Open daily").findViewById<android.view.View>(R.id.bMore).performClick()
        val menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().menu
        assertEquals(listOf(R.string.edit, R.string.add_name, R.string.remove).map { main.getString(it) }, (0 until menu.size()).map { menu.getItem(it).title.toString() })
    }

    @Test
    fun theLeadingRowTakesNoItemTap() {
        paid()
        val texts = openBrandAssets().page<BrandKitTexts>("Smart text")
        waitFor("the texts fetched") { texts.hasFetched() }
        val dialogs = org.robolectric.shadows.ShadowDialog.getShownDialogs().size

        // The first row is the folders row: tapping its empty space opens nothing
        texts.recyclerView.measure(0, 0); texts.recyclerView.layout(0, 0, 1080, 4000)
        texts.recyclerView.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(dialogs, org.robolectric.shadows.ShadowDialog.getShownDialogs().size)
        tapAddTile(texts)
        assertEquals(dialogs + 1, org.robolectric.shadows.ShadowDialog.getShownDialogs().size)
    }
}
