package com.dorderio.app.fragments.library

import com.dorderio.app.Screen
import com.dorderio.app.activity.PhotoPickerActivity
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * J41: a smart text is added to the brand kit (its add tile's dialog) and stored with its content;
 * a logo is added through the photo picker, and an SVG logo asks a free user to upgrade.
 */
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

    @Test
    fun addsALogoThroughThePickerAndAnSvgLogoIsLocked() {
        val (activity, logos) = show(Screen.BRAND_KIT_LOGOS.create() as BrandKitLogos)

        logos.onAddClick("ADD_EXTRA", BrandKitAssetType.LOGO)
        assertEquals("com.dorderio.app.activity.UpgradeOfferActivity", shadowOf(activity).nextStartedActivity.component?.className)

        premium()
        logos.onAddClick("ADD", BrandKitAssetType.LOGO)
        val picker = shadowOf(activity).nextStartedActivity
        assertEquals(PhotoPickerActivity::class.java.name, picker.component?.className)
        assertEquals("LIBRARY_LOGO", picker.getStringExtra("argMediaPickingFlow"))
    }
}
