package com.dorderio.app.fragments.library

import com.dorderio.app.Screen
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J38: the brand kit lists the kit's fonts; one is removed (its options' Remove). */
@RunWith(RobolectricTestRunner::class)
class BrandKitFontsTest : BrandKitTestBase() {

    @Test
    fun listsTheKitFontsAndRemovesOne() {
        premium()
        val font = server.addBrandAsset(user, "fonts", JSONObject().put("type", "FONT").put("name", "Lobster")
            .put("styles", JSONArray().put(JSONObject().put("name", "regular").put("url", server.url + "files/fonts/Lobster-regular.ttf"))))
        val kit = show(Screen.BRAND_KIT.create() as BrandKit).second
        waitFor("the font listed") { "Lobster" in kit.recyclerView.texts() }

        kit.removeElement(kit.items.first { it.id == font.getLong("id") })

        waitFor("the font removed from the kit") { server.brandAssets("fonts").none { it.optLong("id") == font.getLong("id") } }
        waitFor("the font gone from the list") { "Lobster" !in kit.recyclerView.texts() }
    }
}
