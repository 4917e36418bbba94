/*
 * Opens the viewer on a two-page design passed as JSON in the intent, then finds its single
 * ViewerOverview fragment and checks that the page strip is visible with one row per page. A tap
 * on the strip's second row must move the viewer's ViewPager to that page.
 */
package com.dorderio.app.fragments.create

import android.content.Intent
import android.os.Looper
import androidx.viewpager.widget.ViewPager
import com.dorderio.app.activity.main.ViewerActivity
import com.dorderio.menus.R
import com.dorderio.standin.StandInServerTest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ViewerOverviewTest : StandInServerTest() {

    // J15
    @Test
    fun theViewerOpensOnTheOverviewOfTheDesignsPagesAndATappedPageIsShown() {
        // The nanoTime suffix keeps this address distinct from other users added to the same
        // server.
        val user = server.addUser("overview${System.nanoTime()}@example.com", "secret1")
        signIn(user)
        val design = JSONObject().put("id", 6).put("encoded_id", "d6over").put("name", "Menu").put("pages", JSONArray()
            .put(JSONObject().put("id", 60).put("url", "${server.url}files/pages/60/344/p.jpg").put("width", 800).put("height", 600))
            .put(JSONObject().put("id", 61).put("url", "${server.url}files/pages/61/344/p.jpg").put("width", 800).put("height", 600)))
        // Both pages carry a url under the server's files path and a size of 800 by 600.
        val viewer = Robolectric.buildActivity(ViewerActivity::class.java, Intent().putExtra("argProject", design.toString())).setup().get()
        // Twenty rounds of draining the main looper with 10 ms pauses give work finishing off the
        // main thread time to post back and run.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }

        val overview = viewer.supportFragmentManager.fragments.filterIsInstance<ViewerOverview>().single()
        val strip = overview.recyclerView
        assertTrue(strip.isShown)
        // Two rows, one for each entry in the design's pages array.
        assertEquals(2, strip.adapter!!.itemCount)

        strip.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        // Position 1 (page 61) in the strip maps to the pager's zero-based item 1.
        assertEquals(1, viewer.findViewById<ViewPager>(R.id.vp).currentItem)
    }
}
