/*
 * Covers the fonts part of the Brand kit page: listing a seeded font, uploading a font file,
 * removing a font, expanding a font row into its styles, opening its menu, and searching. An
 * upload goes through pickFontSource, then a system ACTION_GET_CONTENT request, then a content
 * stream registered for the chosen URI, and finally the result handed back to the activity. The
 * test then waits for the server to hold the font and for the list to show it. The search test
 * counts the requests made after a baseline, to prove each query is sent only once.
 */
package com.dorderio.app.fragments.library

import android.app.Activity
import android.content.Intent
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject
import com.dorderio.menus.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J38: the brand kit lists the kit's fonts, uploads a font file through its add button, and removes a font. */
@RunWith(RobolectricTestRunner::class)
class BrandKitFontsTest : BrandKitTestBase() {

    @Test
    fun uploadsAFontFileAndRemovesAFont() {
        paid()
        val font = server.addBrandAsset(user, "fonts", JSONObject().put("type", "FONT").put("name", "Lobster")
            .put("styles", JSONArray().put(JSONObject().put("name", "regular").put("url", server.url + "files/fonts/Lobster-regular.ttf"))))
        val kit = openBrandAssets().page<BrandKit>("Brand kit")
        waitFor("the font listed") { "Lobster" in kit.recyclerView.texts() }

        // Source index 1 is the upload choice, which must send a GET_CONTENT request.
        pickFontSource(kit, 1)
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val file = Uri.parse("content://downloads/BrandSans-Bold.ttf")
        // Robolectric's content resolver serves these 64 bytes for the URI, so the upload has file
        // content to read.
        shadowOf(main.contentResolver).registerInputStream(file, java.io.ByteArrayInputStream(ByteArray(64) { it.toByte() }))
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(file))

        // The file BrandSans-Bold.ttf must be stored under the family name BrandSans and listed
        // with its style as "BrandSans Bold". The two checks pin down how the file name is split.
        waitFor("the font stored") { server.brandAssets("fonts").any { it.optString("name") == "BrandSans" } }
        waitFor("the font listed") { "BrandSans Bold" in kit.recyclerView.texts() }

        // Removing Lobster's item must delete it on the server and also drop its row from the
        // list.
        kit.removeElement(kit.items.first { it.id == font.getLong("id") })
        waitFor("the font removed from the kit") { server.brandAssets("fonts").none { it.optLong("id") == font.getLong("id") } }
        waitFor("the font gone from the list") { "Lobster" !in kit.recyclerView.texts() }
    }

    @Test
    fun aFontsRowShowsAndHidesItsStylesAndItsMoreButtonOpensTheFontMenu() {
        paid()
        server.addBrandAsset(user, "fonts", JSONObject().put("type", "FONT").put("name", "Lobster").put("styles", JSONArray()
            .put(JSONObject().put("name", "regular").put("url", server.url + "files/fonts/Lobster-regular.ttf"))
            .put(JSONObject().put("name", "bold").put("url", server.url + "files/fonts/Lobster-bold.ttf"))))
        val kit = openBrandAssets().page<BrandKit>("Brand kit")
        waitFor("the font listed") { "Lobster" in kit.recyclerView.texts() }
        val row = kit.recyclerView.rowWith("Lobster")
        val styles = row.findViewById<android.view.ViewGroup>(R.id.llStyles)

        // A first tap expands the row, and each style adds the family name and its capitalised
        // style name, so two styles give four texts. A second tap removes every style view.
        row.performClick()
        assertEquals(listOf("Lobster", "Regular", "Lobster", "Bold"), styles.texts())
        row.performClick()
        assertEquals(0, styles.childCount)

        row.findViewById<android.view.View>(R.id.bMore).performClick()
        val menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().menu
        // The font's menu must hold exactly one entry, Remove.
        assertEquals(listOf(main.getString(R.string.remove)), (0 until menu.size()).map { menu.getItem(it).title.toString() })
    }

    @Test
    fun aClearedSearchShowsAllFontsAgainAndEachSearchIsSentOnce() {
        paid()
        user.companies.put(JSONObject().put("id", 78).put("name", "Acme"))
        for (name in listOf("Lobster", "Roboto"))
            server.addBrandAsset(user, "fonts", JSONObject().put("type", "FONT").put("name", name)
                .put("styles", JSONArray().put(JSONObject().put("name", "regular").put("url", server.url + "files/fonts/$name-regular.ttf"))))
        val assets = openBrandAssets()
        val kit = assets.page<BrandKit>("Brand kit")
        waitFor("the fonts listed") { kit.recyclerView.texts().containsAll(listOf("Lobster", "Roboto")) }
        // Requests made up to here are the first loads, so only the ones after this count as
        // search requests.
        val before = server.received.size

        assets.onQueryTextSubmit("lob") // what the hub's search field does
        waitFor("the fonts filtered") { "Roboto" !in kit.recyclerView.texts() && "Lobster" in kit.recyclerView.texts() }
        // Waiting 300 ms and then idling the main looper lets any further search request go out
        // before the log is read, so a second identical request would still be caught.
        Thread.sleep(300); org.robolectric.shadows.ShadowLooper.idleMainLooper()
        val searches = server.received.drop(before).filter { "q=lob" in it.path }.map { it.path }
        org.junit.Assert.assertTrue(searches.isNotEmpty())
        // The list equals its distinct form only when no q=lob path appears twice.
        assertEquals(searches.distinct(), searches)

        // An empty query must bring back every font instead of keeping the last filter.
        assets.onQueryTextSubmit("")
        waitFor("all fonts again") { kit.recyclerView.texts().containsAll(listOf("Lobster", "Roboto")) }

        // Also after a trip to the workspace's assets and back
        for (kitId in listOf(BrandAssetsOnClickListener.WORKSPACE_ASSETS, BrandAssetsOnClickListener.MY_ASSETS)) {
            // bContext opens a popup menu. Choosing WORKSPACE_ASSETS and then MY_ASSETS switches
            // to the workspace's kit and back to the user's.
            assets.requireView().findViewById<android.widget.TextView>(R.id.bContext).performClick()
            org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(kitId, 0)
            org.robolectric.shadows.ShadowLooper.idleMainLooper()
        }
        // The page is looked up again rather than reusing kit, and it must list both fonts for the
        // user's kit.
        val back = assets.page<BrandKit>("Brand kit")
        waitFor("all fonts in the user's kit") { back.recyclerView.texts().containsAll(listOf("Lobster", "Roboto")) }
    }
}
