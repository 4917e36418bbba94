/*
 * Opens two support screens and inspects their view trees with a recursive all() helper. The help
 * centre is reached from a signed-in user's main-screen drawer and must load its help page in a
 * single WebView. The licence screen is built from a LibsBuilder intent and must list the named
 * libraries but not LeakCanary.
 */
package com.dorderio.app.activity

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.dorderio.menus.R
import com.mikepenz.aboutlibraries.LibsBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** J55: the help centre and the open-source licences. */
@RunWith(RobolectricTestRunner::class)
class HelpAndLicencesTest : com.dorderio.standin.StandInServerTest() {

    /**
     * Collects this view, if it is of the type, followed by every descendant in depth-first order.
     */
    private fun <T : View> View.all(type: Class<T>): List<T> =
        listOfNotNull(type.takeIf { it.isInstance(this) }?.cast(this)) +
            ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all(type) } } ?: emptyList())

    @Test
    fun helpCentreOfTheMainScreensDrawerShowsTheHelpPages() {
        signIn(server.addUser("help${System.nanoTime()}@example.com", "secret1"))
        // The global config is set only while the landing and main screens start, with the
        // placeholders feature off, and is cleared after the drawer item is chosen so later tests
        // do not see it.
        com.dorderio.app.Dorderio.config = org.json.JSONObject().put("features", org.json.JSONObject().put("placeholders", false))
        val landing = Robolectric.buildActivity(com.dorderio.app.LandingActivity::class.java).setup().get()
        waitFor("the landing screen") { landing.isFinishing }
        val main = Robolectric.buildActivity(com.dorderio.app.activity.main.MainActivity::class.java, shadowOf(landing).nextStartedActivity).setup().get()
        // The help item is selected by calling the drawer's handler directly, and the activity it
        // starts is then built as HelpCenterActivity.
        main.onNavigationItemSelected(main.findMenuItem(com.dorderio.app.DrawerItem.HELP_CENTER)!!)
        com.dorderio.app.Dorderio.config = null

        val activity = Robolectric.buildActivity(HelpCenterActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        ShadowLooper.idleMainLooper()

        // single() fails unless exactly one WebView is on screen.
        val webView = activity.window.decorView.all(WebView::class.java).single()
        assertEquals("https://android-help.example/hc/", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun licencesListTheNamedLibrariesLessTheExcluded() {
        // The licence screen as Settings opens it (SettingsActivity's key_licenses entry).
        val context = RuntimeEnvironment.getApplication()
        // The intent comes from the builder's H call with the screen's class and is used unchanged
        // to build OpenSourceLicensesActivity.
        val intent = LibsBuilder().apply {
            U(false)
            V(false)
            a0(true)
            X("appcompat_v7", "recyclerview_v7", "LeakCanary")
            Z("LeakCanary")
            W(context.getString(R.string.open_source_licenses))
        }.H(context, OpenSourceLicensesActivity::class.java)

        val screen = Robolectric.buildActivity(OpenSourceLicensesActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper()

        val shown = screen.window.decorView.all(TextView::class.java).map { it.text.toString() }
        assertEquals(context.getString(R.string.open_source_licenses), screen.title.toString())
        assertTrue(shown.containsAll(listOf("appcompat_v7", "recyclerview_v7")))
        // LeakCanary is named in the builder's list alongside the two shown libraries, yet must
        // not be among the texts on screen.
        assertFalse("LeakCanary" in shown)
    }
}
