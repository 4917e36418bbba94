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
}
