package com.dorderio.app.widget

import android.os.Bundle
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.model.Cache
import com.dorderio.menus.R
import com.dorderio.standin.StandInServerTest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.net.URLDecoder
import java.util.concurrent.TimeUnit

/** J47: the user creates a Pinterest board in the board picker, and picks it from the list the next time. */
@RunWith(RobolectricTestRunner::class)
class BoardPickerTest : StandInServerTest() {

    @After
    fun clear() = Cache.itemsByKey.clear()

    /**
     * Unlike the base class's waitFor, this gives up silently after 250 rounds of about 20 ms, so
     * the assertion that follows reports the failure.
     */
    private fun waitFor(done: () -> Boolean) {
        for (i in 0 until 250) {
            ShadowLooper.idleMainLooper()
            if (done()) return
            Thread.sleep(20)
        }
    }

    private fun open(activity: FragmentActivity): BoardPicker = BoardPicker().apply {
        arguments = Bundle().apply {
            // The account is passed as a JSON string under the argument key item.
            putString("item", JSONObject().put("id", "p1").put("name", "Ann").put("network", "pinterest").put("token", "pin-token").toString())
        }
        show(activity.supportFragmentManager, "boards")
        ShadowLooper.idleMainLooper()
    }

    private fun names(picker: BoardPicker): List<String> {
        val list = picker.rvItems
        // A RecyclerView creates child rows only after measure and layout. A 1080 × 2000 layout
        // gives the rows room, and only rows that are laid out are read.
        list.measure(0, 0); list.layout(0, 0, 1080, 2000)
        return (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.tvName)?.text?.toString() }
    }

    @Test
    fun createsABoardAndPicksIt() {
        signIn(server.addUser("ann-boards${System.nanoTime()}@example.com", "secret1"))
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

        val picker = open(activity)
        // hasMore turns false once the first page of boards has been loaded.
        waitFor { picker.paginationData.hasMore == false }
        assertEquals(emptyList<String>(), names(picker))

        picker.requireView().findViewById<TextView>(R.id.etName).text = "Recipes"
        picker.requireView().findViewById<android.view.View>(R.id.bCreateBoard).performClick()
        // Creating a board goes through the server, so the list is empty until its reply arrives.
        waitFor { names(picker).isNotEmpty() }
        assertEquals(listOf("Recipes"), names(picker))
        picker.dismiss()
        ShadowLooper.idleMainLooper()

        // Next time the board comes from Pinterest's list
        Cache.itemsByKey.clear()
        val again = open(activity)
        waitFor { names(again).isNotEmpty() }
        assertEquals(listOf("Recipes"), names(again))
        again.rvItems.getChildAt(0).performClick()
        ShadowLooper.idleMainLooper()
        // Picking a board row dismisses the picker, so it is no longer added.
        assertTrue(!again.isAdded)
    }

    // Searching boards for text with an ampersand sends the whole text as the search query.
    @Test
    fun aSearchWithAnAmpersandSendsTheWholeText() {
        signIn(server.addUser("ann-search${System.nanoTime()}@example.com", "secret1"))
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val picker = open(activity)
        waitFor { picker.paginationData.hasMore == false }

        picker.requireView().findViewById<TextView>(R.id.etSearch).text = "art & craft"
        // Moves the main looper's clock 600 ms forward, so delayed work posted after the search
        // text changed can run.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        waitFor { server.received.any { "me/search/boards/" in it.path } }
        // Splits the query string on raw & and then decodes each query value. An unencoded & in
        // the search text would split it into two parts, and the list would not equal the whole
        // text.
        val sent = server.received.last { "me/search/boards/" in it.path }.path.substringAfter('?').split('&')
            .filter { it.startsWith("query=") }.map { URLDecoder.decode(it.removePrefix("query="), "UTF-8") }
        assertEquals(listOf("art & craft"), sent)
    }
}
