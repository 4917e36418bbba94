package com.dorderio.app.fragments.library

import com.dorderio.app.Screen
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J41: a smart text is added to the brand kit (its add tile's dialog) and stored with its content. */
@RunWith(RobolectricTestRunner::class)
class BrandKitTextsTest : BrandKitTestBase() {

    @Test
    fun addsASmartText() {
        premium()
        val texts = show(Screen.BRAND_KIT_TEXTS.create() as BrandKitTexts).second
        waitFor("the texts fetched") { texts.hasFetched() }

        texts.onAddClick("ADD", BrandKitAssetType.TEXT)
        answerDialog("Call us today")

        waitFor("the text stored") { server.brandAssets("texts").any { it.optString("content") == "Call us today" } }
        waitFor("the text listed") { texts.items.any { it.content == "Call us today" } }
    }
}
