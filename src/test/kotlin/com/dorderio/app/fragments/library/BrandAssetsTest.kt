package com.dorderio.app.fragments.library

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J37: the brand assets hub shows the kit's tabs; its first page lists the user's own kit. */
@RunWith(RobolectricTestRunner::class)
class BrandAssetsTest : BrandKitTestBase() {

    @Test
    fun showsTheKitTabsWithTheUsersAssets() {
        paid()
        server.addBrandAsset(user, "fonts", JSONObject().put("type", "FONT").put("name", "Roboto"))
        val hub = openBrandAssets()
        waitFor("the pages") { hub.pages.size == 4 && hub.screenFragments.get(0) != null }

        assertEquals(listOf("Brand kit", "Smart text", "Images", "Elements"), hub.titles)
        val kit = hub.screenFragments.get(0) as BrandKit
        assertEquals(BrandKitContext.MANAGE_USER_ASSETS, kit.brandKitContext)
        waitFor("the kit's font") { "Roboto" in kit.recyclerView.texts() }
    }
}
