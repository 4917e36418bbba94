package com.dorderio.app.fragments.library

import android.view.View
import android.view.ViewGroup
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.dorderio.app.LandingActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.menus.R
import com.dorderio.standin.StandInServerTest
import com.dorderio.standin.server.StandInServer
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The brand-kit job tests: a user signed in as the app does, the kit opened from the main screen's Brand assets tab. */
abstract class BrandKitTestBase : StandInServerTest() {
    lateinit var user: StandInServer.User
    lateinit var main: MainActivity

    @Before
    fun addUser() {
        user = server.addUser("kit${System.nanoTime()}@example.com", "secret123")
        // The server's configuration: no personalised templates (their screen is not part of this build)
        com.dorderio.app.Dorderio.config = org.json.JSONObject().put("features", org.json.JSONObject().put("placeholders", false))
    }

    private var screen: org.robolectric.android.controller.ActivityController<MainActivity>? = null
    /** The main screen's lifecycle (another activity covering it stops it) */
    val hub get() = screen!!

    @After
    fun closeApp() {
        // Answers still on their way arrive (a kit list waits for a fetch another list started)
        var quiet = 0
        var seen = -1
        while (quiet < 15) { ShadowLooper.idleMainLooper(); Thread.sleep(20); quiet = if (server.received.size == seen) quiet + 1 else 0; seen = server.received.size }
        screen?.pause()?.stop()?.destroy() // its screens stop listening for events
        com.dorderio.app.Dorderio.config = null
    }

    /** The plan the server reports for the user (the test's own call: the stand-ins sell none). */
    fun paid() { user.roles += "ROLE_BUSINESS" }

    /** Signs the user in, starts the app from its launcher and taps the main screen's Brand assets tab. */
    fun openBrandAssets(): BrandAssets {
        signIn(user)
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        waitFor("the main screen") { landing.isFinishing }
        screen = Robolectric.buildActivity(MainActivity::class.java, shadowOf(landing).nextStartedActivity).setup()
        main = screen!!.get()
        ShadowLooper.idleMainLooper()
        val nav = main.findViewById<AHBottomNavigation>(R.id.bottomNavigation)
        nav.getViewAtPosition((0 until nav.itemsCount).first { nav.getItem(it).getTitle(main) == main.getString(R.string.brand_kit) }).performClick()
        waitFor("the brand assets") { main.currentFragment is BrandAssets }
        return main.currentFragment as BrandAssets
    }

    /** Opens the hub's page titled [title] and returns its screen once shown. */
    @Suppress("UNCHECKED_CAST")
    fun <F : ScreenFragment> BrandAssets.page(title: String): F {
        val index = titles.indexOf(title)
        viewPager().currentItem = index // what tapping the tab does
        waitFor("the page $title") { screenFragments.get(index) != null }
        return screenFragments.get(index) as F
    }

    /** Taps the fonts' add button of the hub's Brand kit page [kit] and picks the font source at [index] (0 Google, 1 upload). */
    fun pickFontSource(kit: BrandKit, index: Int) {
        kit.recyclerView.getChildAt(0).findViewById<View>(R.id.bAdd).performClick()
        waitFor("the font sources") { main.supportFragmentManager.fragments.any { it is com.dorderio.app.widget.FontSources } }
        val sources = main.supportFragmentManager.fragments.first { it is com.dorderio.app.widget.FontSources }
        val list = (sources.requireView() as ViewGroup).getChildAt(0) as android.widget.ListView
        list.performItemClick(list.adapter.getView(index, null, list), index, index.toLong())
    }

    /** Pulls the list [screen] down, as a refresh by hand does */
    fun pull(screen: BrandKitElements<*>) {
        val pull = screen.recyclerView.parent as androidx.swiperefreshlayout.widget.SwipeRefreshLayout
        val t = android.os.SystemClock.uptimeMillis()
        listOf(android.view.MotionEvent.ACTION_DOWN to 10f, android.view.MotionEvent.ACTION_MOVE to 400f, android.view.MotionEvent.ACTION_UP to 400f).forEach { (action, y) ->
            pull.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, action, 50f, y, 0))
        }
    }

    /** Taps the add tile of the list [screen] */
    fun tapAddTile(screen: BrandKitElements<*>) {
        val tile = { screen.items.indexOfFirst { it.type == "ADD" }.takeIf { it >= 0 }?.let { screen.recyclerView.findViewHolderForAdapterPosition(screen.recycler!!.getAdapterPosition(it)) } }
        waitFor("the add tile") { ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS); tile() != null } // a layout pass binds it
        tile()!!.itemView.performClick()
    }

    /** Types [text] into the dialog shown last and confirms it */
    fun answerDialog(text: String) {
        val dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog
        generateSequence(listOf(dialog.window!!.decorView)) { views -> views.flatMap { v -> (v as? ViewGroup)?.let { g -> (0 until g.childCount).map { g.getChildAt(it) } } ?: emptyList() }.takeIf { it.isNotEmpty() } }
            .flatten().filterIsInstance<android.widget.EditText>().first().setText(text)
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    /** The [type] screen shown inside this one, once it is there. */
    fun <T : androidx.fragment.app.Fragment> androidx.fragment.app.Fragment.shownChild(type: Class<T>): T {
        waitFor("the ${type.simpleName} screen") { childFragmentManager.fragments.any(type::isInstance) }
        return type.cast(childFragmentManager.fragments.first(type::isInstance))!!
    }

    /** The shown row of a list that shows [text] */
    fun ViewGroup.rowWith(text: String): View = (0 until childCount).map { getChildAt(it) }.first { text in it.texts() }
}
