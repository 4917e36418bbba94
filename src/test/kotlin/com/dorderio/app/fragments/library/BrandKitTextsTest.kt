package com.dorderio.app.fragments.library

import com.dorderio.menus.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** J41: a smart text is added from the hub's Smart text page (its add tile's dialog); a blank one is refused with a message. */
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
