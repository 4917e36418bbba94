/*
 * Runs the fonts journey from a paid user's brand kit. Picking the first font source opens
 * GoogleFontsActivity. Typing in its search field filters the list, and the row's switch adds
 * Lobster to the kit and then removes it. Each change is checked on the server's stored fonts, and
 * the addition is also checked in the kit's own list, so the activity and the kit page are seen to
 * agree on the server state.
 */
package com.dorderio.app.activity

import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.fragments.library.BrandKit
import com.dorderio.app.fragments.library.BrandKitTestBase
import com.dorderio.menus.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J39: the Google Fonts browser, opened from the brand kit's fonts, searches the catalog and adds a family to the kit and removes it. */
@RunWith(RobolectricTestRunner::class)
class GoogleFontsActivityTest : BrandKitTestBase() {

    @Test
    fun searchesAddsAndRemovesAFontOfTheKit() {
        paid()
        val kit = openBrandAssets().page<BrandKit>("Brand kit")
        waitFor("the kit fetched") { kit.hasFetched() }
        pickFontSource(kit, 0)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(GoogleFontsActivity::class.java.name, intent.component?.className)
        val activity = Robolectric.buildActivity(GoogleFontsActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rv)
        // frames pass while the families come (the list lays out its rows on a frame)
        try {
            // Each check idles the main looper for one 16 ms frame, since the list only lays out
            // rows on a frame; three rows is what the catalog is expected to show before any
            // search.
            waitFor("the families") { org.robolectric.shadows.ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS); list.childCount == 3 }
        } catch (e: AssertionError) {
            // On timeout the failure message adds the items, the catalog, the selected language
            // and the kit's font count, to show why the rows did not appear.
            throw AssertionError("${e.message}; items ${activity.items.map { it.family }}, catalog ${com.dorderio.app.utilities.Fonts.allFonts().map { it.family }}, language ${com.dorderio.app.utilities.Fonts.selectedLanguage}, kit fonts ${kit.storedFonts?.size}", e)
        }
        activity.findViewById<EditText>(R.id.etSearch).setText("lob")
        // Typing lob narrows the three families to one, which must be Lobster.
        waitFor("the search result") { list.childCount == 1 }
        assertEquals("Lobster", list.getChildAt(0).findViewById<TextView>(R.id.tvFontFamily).text.toString())

        list.getChildAt(0).findViewById<CompoundButton>(R.id.sEnabled).performClick()
        waitFor("the font stored") { server.brandAssets("fonts").any { it.toString().contains("Lobster") } }
        waitFor("the font in the kit") { "Lobster" in kit.recyclerView.texts() }
        list.getChildAt(0).findViewById<CompoundButton>(R.id.sEnabled).performClick()
        waitFor("the font removed") { server.brandAssets("fonts").none { it.toString().contains("Lobster") } }
    }
}
