/*
 * Drives the Brand kit page's palette list from start to finish. A palette is seeded on the server
 * and the page is opened through the base class's helpers. A colour is then either picked through
 * the colour picker for a listed palette, or posted as an event for a palette the list has not
 * loaded yet. Each test polls the server's stored colours for a record that carries the palette's
 * id and the colour's hex digits, so it passes only once the colour has reached the server.
 */
package com.dorderio.app.fragments.library

import android.app.Activity
import android.content.Intent
import com.dorderio.app.activity.main.ColorPickerActivity
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.model.Event
import com.dorderio.menus.R
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J40: the hub's Brand kit page shows the kit's palettes; a colour picked for one is stored in it. */
@RunWith(RobolectricTestRunner::class)
class BrandKitColorsTest : BrandKitTestBase() {

    @Test
    fun addsAColourToAPalette() {
        paid()
        val palette = server.addBrandAsset(user, "palettes", JSONObject().put("name", "Summer").put("colors", JSONArray()))
        val kit = openBrandAssets().page<BrandKit>("Brand kit")
        val colors = kit.shownChild(BrandKitColors::class.java)
        val list = colors.recyclerView
        waitFor("the palette") { "Summer" in list.texts() }

        list.rowWith("Summer").findViewById<android.view.View>(R.id.bAdd).performClick()
        // The bAdd tap must start an activity for a result. If it only started a plain one, the
        // error message names the intent that went out instead.
        val picker = shadowOf(main).nextStartedActivityForResult ?: throw AssertionError("started: " + shadowOf(main).nextStartedActivity)
        assertEquals(ColorPickerActivity::class.java.name, picker.intent.component?.className)
        // The picker answers with an ARGB int under the extra "item". 0xFF1E88E5 is opaque, so its
        // hex form holds 1E88E5, which the check below matches ignoring case.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putExtra("item", 0xFF1E88E5.toInt()))

        waitFor("the colour stored in the palette") {
            server.brandAssets("colors").any { it.optLong("palette_id") == palette.getLong("id") && it.toString().contains("1E88E5", true) }
        }
    }

    @Test
    fun aColourForAPaletteNotListedYetIsAddedOnceThePalettesAreLoaded() {
        paid()
        val kit = openBrandAssets().page<BrandKit>("Brand kit")
        val colors = kit.shownChild(BrandKitColors::class.java)
        // Waiting until the palettes were fetched means the event below arrives after the list
        // loaded, so the list does not yet know the palette it names.
        waitFor("the palettes asked") { colors.hasFetched() && server.received.any { it.path.endsWith("/palettes") } }

        // A palette made elsewhere: the picker's "Add to Autumn" names it before this list shows it
        val autumn = server.addBrandAsset(user, "palettes", JSONObject().put("name", "Autumn").put("colors", JSONArray()))
        // The colour int goes in the event's third argument and the target palette wraps the
        // server's JSON record. The colour must be stored although no row of the list shows Autumn
        // yet.
        Event("cmdAddColorToBrandKit", null, 0xFFD84315.toInt(), null, BrandKitPalette(autumn)).post()
        waitFor("the colour stored in the palette") {
            server.brandAssets("colors").any { it.optLong("palette_id") == autumn.getLong("id") && it.toString().contains("D84315", true) }
        }
        // Passing needs the list to end up showing Autumn as well, not only the server to hold the
        // colour.
        waitFor("the palette listed") { "Autumn" in colors.recyclerView.texts() }
    }
}
