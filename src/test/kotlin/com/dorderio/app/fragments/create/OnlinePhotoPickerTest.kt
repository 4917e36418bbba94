package com.dorderio.app.fragments.create

import android.os.Looper
import android.view.View
import com.dorderio.app.Dorderio
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.toolsTabFromLauncher
import com.dorderio.app.model.Event
import com.dorderio.menus.R
import com.dorderio.standin.StandInServerTest
import de.greenrobot.event.EventBus
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J73: a stock photo search from the tools' photo picker; a free photo goes to the caller (Remove background, which offers a free user the upgrade), a paid one meets a free user's upgrade prompt. */
@RunWith(RobolectricTestRunner::class)
class OnlinePhotoPickerTest : StandInServerTest() {

    private val picked = mutableListOf<String?>()

    @Suppress("unused")
    fun onEventMainThread(event: Event) {
        if (event.name == "cmdMediaSelected") picked += event.media?.id
    }

    @Before
    fun listen() = EventBus.getDefault().register(this)

    @After
    fun stop() { EventBus.getDefault().unregister(this); Dorderio.config = null }

    /** A signed-in user's photo picker from the tools' Remove background: its first page is the stock search (the server's
     *  configuration, which the main screen fetched, names its provider). */
    private fun stockPage(): Triple<android.app.Activity, PhotoPickerActivity, OnlinePhotoPicker> {
        signIn(server.addUser("photos${System.nanoTime()}@example.com", "secret123"))
        val main = toolsTabFromLauncher()
        waitFor("the configuration") { Dorderio.config != null }
        main.findViewById<View>(R.id.cvRemoveBackground).performClick()
        val activity = Robolectric.buildActivity(PhotoPickerActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return Triple(main, activity, activity.supportFragmentManager.fragments.filterIsInstance<OnlinePhotoPicker>().single())
    }

    @Test
    fun clearingASearchTakesItsResultsOffThePage() {
        (1..3).forEach { server.media += JSONObject().put("id", "h$it").put("provider", "sstk").put("type", "Image").put("description", "harbour boats")
            .put("thumb_url", server.url + "files/media/h$it.jpg").put("url", server.url + "files/media/h$it.jpg") }
        val (_, activity, picker) = stockPage()
        activity.searchField!!.setText("harbour")
        activity.searchField!!.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH)
        waitFor("the three harbour photos") { picker.recyclerView.findViewHolderForAdapterPosition(2)?.itemView?.findViewById<View>(R.id.ivImage) != null }

        // The search box's clear button empties it and the page leaves the harbour photos.
        activity.clearSearchButton.performClick()
        waitFor("the page without the harbour photos") { picker.recyclerItems.none { it.id.startsWith("h") } }
        assertEquals("", activity.searchField!!.text.toString())
    }

    @Test
    fun aRowTappedWhileTheDefaultRowsLoadPicksThePhotoItShows() {
        server.media += JSONObject().put("id", "d1").put("provider", "sstk").put("type", "Image").put("description", "harbour boats at dawn")
            .put("thumb_url", server.url + "files/media/d1.jpg").put("url", server.url + "files/media/d1.jpg")
        val (_, activity, picker) = stockPage()
        activity.searchField!!.setText("harbour")
        activity.searchField!!.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH)
        waitFor("the harbour photos") { picker.recyclerView.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<View>(R.id.ivImage) != null }
        val shown = picker.recyclerItems[0].id

        // The box cleared, the row still shown is tapped before the default rows arrive.
        activity.clearSearchButton.performClick()
        picker.recyclerView.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf<String?>(shown), picked)
    }

    @Test
    fun searchingStockPhotosPicksAFreeOneAndAPaidOneAsksAFreeUserToUpgrade() {
        server.media += JSONObject().put("id", "s1").put("provider", "sstk").put("type", "Image").put("description", "sunset beach")
            .put("thumb_url", server.url + "files/media/s1.jpg").put("url", server.url + "files/media/s1.jpg")
        server.media += JSONObject().put("id", "s2").put("provider", "sstk").put("type", "Image").put("description", "sunset sea")
            .put("thumb_url", server.url + "files/media/s2.jpg").put("paid", true)
        val (main, activity, picker) = stockPage()
        assertEquals(activity.getString(R.string.stock), activity.tabLayout!!.getTabAt(0)!!.text.toString())

        // The picker's search box sends what is typed to the stock page.
        activity.searchField!!.setText("sunset")
        activity.searchField!!.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH)
        waitFor("the photos") { picker.recyclerView.findViewHolderForAdapterPosition(1)?.itemView?.findViewById<View>(R.id.ivImage) != null }
        assertTrue(server.received.any { it.path.contains("business/marketplace/search/Image?query=sunset") })
        fun tap(position: Int) = picker.recyclerView.findViewHolderForAdapterPosition(position)!!.itemView.performClick()

        // A paid photo is not handed over: a free user is offered the upgrade.
        tap(1)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(picked.isEmpty())
        assertEquals("com.dorderio.app.activity.UpgradeOfferActivity", shadowOf(activity).nextStartedActivity.component?.className)

        // A free one is handed to the caller and ends the picker with its address.
        tap(0)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf<String?>("s1"), picked)
        assertTrue(activity.isFinishing)
        assertEquals(server.url + "files/media/s1.jpg", shadowOf(activity).resultIntent.dataString)
        // The tools take the photo for Remove background, a plan's tool: the free user is offered the upgrade.
        assertTrue(generateSequence { shadowOf(main).nextStartedActivity }.any { it.component?.className == "com.dorderio.app.activity.UpgradeOfferActivity" })
    }
}
