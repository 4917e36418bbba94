/*
 * Exercises SettingsActivity and the screens it opens, each time for a newly signed-in user.
 * Helpers click preferences by key in the settings ListView and click rows by label in the latest
 * picker dialog, idling the main looper after each click so dialogs and listeners run. Some tests
 * open Settings directly. Others go through LandingActivity and MainActivity's drawer with
 * openFromTheHub, which also returns the hub's controller so a recreated hub can be seen. Results
 * are checked on the server's user record, its received requests, userPrefs and prefs.
 */
package com.dorderio.app.activity.main

import android.app.Dialog
import android.widget.ListView
import com.dorderio.app.LandingActivity
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.base.prefs
import com.dorderio.menus.R
import com.dorderio.standin.server.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** J52-J54: settings (unit, language, sign out), the plan, and deleting the account. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest : com.dorderio.standin.StandInServerTest() {

    private lateinit var user: StandInServer.User

    @Before
    fun signInOnTheStandInServer() {
        user = server.addUser("ann${System.nanoTime()}@example.com", "secret-1", "Ann", "Lee")
        signIn(user)
    }

    /**
     * This hides the base waitFor behind a fixed label, so the tests here pass only the condition.
     */
    private fun waitFor(done: () -> Boolean) = waitFor("the server's answer", done)

    /**
     * One idle after setup lets work posted during creation run before the preferences are read.
     */
    private fun open(): SettingsActivity =
        Robolectric.buildActivity(SettingsActivity::class.java).setup().get().also { ShadowLooper.idleMainLooper() }

    /** Taps the preference of [keyRes] in the settings list, as a user would. */
    private fun SettingsActivity.tap(keyRes: Int) {
        val list = findViewById<ListView>(android.R.id.list)
        val preference = preference(keyRes)
        // The match is by identity with the Preference object, because the adapter's items are the
        // preferences themselves. first throws if the key is not listed.
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it) === preference }
        // A view made by getView is passed, with id 0, since performItemClick needs a view and a
        // position for the listener.
        list.performItemClick(list.adapter.getView(position, null, list), position, 0)
        ShadowLooper.idleMainLooper()
    }

    /** Taps the row of the open picker dialog whose text is [label]. */
    private fun pick(label: String) {
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        // When no view has android.R.id.list, the dialog's decor view is searched depth first, and
        // the first ListView found is used.
        val list = dialog.findViewById<ListView>(android.R.id.list) ?: dialog.window!!.decorView.let { root ->
            fun find(v: android.view.View): ListView? = v as? ListView
                ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
            find(root)!!
        }
        // Rows may be filled after the dialog opens, so the label is waited for before its
        // position is taken.
        waitFor { (0 until list.adapter.count).any { list.adapter.getItem(it).toString() == label } }
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == label }
        list.performItemClick(list.adapter.getView(position, null, list), position, 0)
        ShadowLooper.idleMainLooper()
    }

    // J52: Edit profile from Settings saves a field to the account; its row then shows the account's value.
    @Test
    fun profileFieldIsSavedToTheAccountAndShown() {
        val settings = open()
        settings.tap(R.string.key_edit_profile)
        // The click only records the intent, so the profile screen is built from it.
        val profile = Robolectric.buildActivity(EditProfileActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        val phone = settings.getString(R.string.phone_number)
        // row() searches again on each call, so the wait below sees the current text of whichever
        // view starts with the phone label.
        fun row() = (profile.window.decorView as android.view.ViewGroup).let { root ->
            fun all(v: android.view.View): List<android.widget.TextView> = (v as? android.widget.TextView)?.let { listOf(it) }
                ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList()
            all(root).first { it.text.startsWith(phone) }
        }

        row().performClick()
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        // The dialog's EditText is found by a depth-first search under its decor view.
        fun edit(v: android.view.View): android.widget.EditText? = v as? android.widget.EditText
            ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { edit(g.getChildAt(it)) } }
        edit(dialog.window!!.decorView)!!.setText("+1 555 0100")
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { row().text.contains("+1 555 0100") }

        // The server keeps the phone number as the first element of an array under
        // details.details.
        assertEquals("+1 555 0100", user.details.getJSONObject("details").getJSONArray("phone").getString(0))
    }

    @Test
    fun unitAndLanguageAreKept() {
        // The server's configuration asks for paper sizes, so the unit setting is shown.
        com.dorderio.app.Dorderio.config = org.json.JSONObject().put("features", org.json.JSONObject().put("free_paper_size", false))
        val settings = open()

        settings.tap(R.string.key_paper_measurement_unit)
        pick("mm")
        // The unit summary changes as soon as the unit is picked, before any reopen.
        assertEquals("mm", settings.preference(R.string.key_paper_measurement_unit)?.summary)

        // The language summary shows the loading text until the languages arrive, so the wait ends
        // only once that text is replaced.
        waitFor { settings.preference(R.string.key_change_language)?.summary != settings.getString(R.string.loading) }
        settings.tap(R.string.key_change_language)
        pick("Deutsch")
        // The language choice is checked on the server's user record, not on the screen.
        waitFor { user.language == "de" }

        // Opened again, the screen shows the kept unit.
        val again = open()
        // The unit is kept in userPrefs under paper_measure_unit, and the reopened screen shows it
        // again.
        assertEquals("mm", userPrefs.getString("paper_measure_unit", null))
        assertEquals("mm", again.preference(R.string.key_paper_measurement_unit)?.summary)
    }

    @Test
    fun pickingTheLanguageInUseSendsNothing() {
        val settings = open()
        waitFor { settings.preference(R.string.key_change_language)?.summary != settings.getString(R.string.loading) }
        // Requests are counted here, so only those sent after the pick are checked.
        val before = server.received.size

        settings.tap(R.string.key_change_language)
        pick("English")
        // There is nothing to wait for, so a fixed 200 ms sleep and an idle give any stray request
        // time to arrive before the check.
        Thread.sleep(200)
        ShadowLooper.idleMainLooper()

        // GET requests to users/me are allowed, but a request there with any other method fails
        // the test.
        assertFalse(server.received.drop(before).any { it.path.contains("users/me") && it.method != "GET" })
        assertEquals("en", user.language)
    }

    // J52: signing out lands on the landing screen and leaves nothing of the account: the next account's profile
    // shows its own name and none of the first one's details.
    @Test
    fun signOutLandsOnTheLandingScreen() {
        // An address is added to the first account so that its absence can be checked on the next
        // account's profile.
        user.details.put("details", org.json.JSONObject().put("address_line_1", org.json.JSONArray().put("1 Harbour St")))
        signIn(user)
        val (_, settings) = openFromTheHub()

        settings.tap(R.string.key_log_out)
        val confirm = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()

        assertEquals(LandingActivity::class.java.name, shadowOf(settings).nextStartedActivity.component?.className)
        assertEquals("", prefs().getString("user_token", ""))

        // A second account signs in within the same process, so anything the first account left
        // behind would show on this profile.
        signIn(server.addUser("bob${System.nanoTime()}@example.com", "secret-2", "Bob", "Stone"))
        val (_, again) = openFromTheHub()
        again.tap(R.string.key_edit_profile)
        val profile = Robolectric.buildActivity(EditProfileActivity::class.java, shadowOf(again).nextStartedActivity).setup().get()
        // All texts in the profile are joined into one string, so each assertion searches a single
        // string and prints it on failure.
        val texts = profile.window.decorView.texts().joinToString("\n")
        assertTrue(texts, "Bob Stone" in texts)
        assertFalse(texts, "Ann" in texts || "Harbour" in texts)
    }

    @Test
    fun freeUserSeesTheFreePlanAndUpgradeStaysUnpaid() {
        val settings = open()

        assertEquals(settings.getString(R.string.free_forever), settings.preference(R.string.key_plan)?.summary)
        // With no subscription, the cancel preference is absent from the screen, so the lookup
        // gives null.
        assertNull(settings.preference(R.string.key_cancel_subscription))

        settings.tap(R.string.key_upgrade)
        // The check is only that a screen was started; that screen is never built here, so the
        // plan stays free.
        assertNotNull(shadowOf(settings).nextStartedActivity)
        // Nothing was bought: the plan is still the free one.
        assertEquals(settings.getString(R.string.free_forever), open().preference(R.string.key_plan)?.summary)
    }

    // J53: a business account's plan reads its role as the server names it; its credits, which premium templates
    // cost it, are shown.
    @Test
    fun businessAccountSeesItsPlanAndCredits() {
        user.roles += "ROLE_BUSINESS"
        user.credits = 3
        signIn(user)
        val (_, settings) = openFromTheHub()

        // For ROLE_BUSINESS the plan summary reads Business, and the credits appear as their
        // number, 3 in this test.
        assertEquals("Business", settings.preference(R.string.key_plan)?.summary)
        assertEquals("3", settings.preference(R.string.key_credits)?.summary)
    }

    @Test
    fun deletingTheAccountDropsItOnTheServer() {
        val settings = open()

        settings.tap(R.string.key_delete_account)
        val confirm = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()

        waitFor { server.users.isEmpty() }
        // peekNextStartedActivity is used in the wait, so the intent stays queued for the
        // assertion below.
        waitFor { shadowOf(settings).peekNextStartedActivity() != null }
        // Deleting the account also sends a DELETE for the payment profile, which is searched for
        // among all received requests.
        assertTrue(server.received.any { it.method == "DELETE" && it.path.endsWith("payment/profiles/me") })
        assertEquals(LandingActivity::class.java.name, shadowOf(settings).nextStartedActivity.component?.className)
    }

    /** Starts the app from its launcher, taps the main screen's tab [tab] and opens Settings from its drawer. */
    private fun openFromTheHub(tab: Int = R.string.templates): Pair<org.robolectric.android.controller.ActivityController<MainActivity>, SettingsActivity> {
        // The landing screen finishes after setup, and the intent it started is then used to build
        // the hub.
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        waitFor { landing.isFinishing }
        // The controller is kept rather than the activity, so get() later returns the recreated
        // hub after a theme change.
        val hub = Robolectric.buildActivity(MainActivity::class.java, shadowOf(landing).nextStartedActivity).setup()
        ShadowLooper.idleMainLooper()
        val nav = hub.get().findViewById<com.aurelhubert.ahbottomnavigation.AHBottomNavigation>(R.id.bottomNavigation)
        // The tab is chosen by comparing each item's title with the string for tab.
        nav.getViewAtPosition((0 until nav.itemsCount).first { nav.getItem(it).getTitle(hub.get()) == hub.get().getString(tab) }).performClick()
        ShadowLooper.idleMainLooper()
        // openDrawerItem only records the Settings intent, which is then used to build
        // SettingsActivity.
        hub.get().openDrawerItem(com.dorderio.app.DrawerItem.SETTINGS, null)
        return hub to Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(hub.get()).nextStartedActivity).setup().get().also { ShadowLooper.idleMainLooper() }
    }

    @Test
    fun darkThemeRecreatesTheScreens() {
        val (hub, settings) = openFromTheHub()
        val before = hub.get()
        assertTrue(before.currentFragment is com.dorderio.app.fragments.UserProjects)
        // AppCompatDelegate keeps the night mode in static state across tests in the same process,
        // so it is saved here and restored in finally.
        val mode = androidx.appcompat.app.AppCompatDelegate.getDefaultNightMode()
        try {
            settings.tap(R.string.prefsKeyTheme)
            pick("Dark") // the hub and the settings are recreated in the dark theme
            assertEquals(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES, androidx.appcompat.app.AppCompatDelegate.getDefaultNightMode())
            // The old hub must be destroyed and get() must return a new instance, which shows that
            // the hub was recreated.
            assertTrue(hub.get() !== before && before.isDestroyed)
            // A fragment view that has a parent shows the recreated hub put its current fragment
            // back into the layout.
            assertNotNull(hub.get().currentFragment?.view?.parent)
        } finally {
            androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(mode)
        }
    }

    @Test
    fun nameDialogShowsTheAccountsName() {
        val (_, settings) = openFromTheHub()
        settings.tap(R.string.key_edit_profile)
        val profile = Robolectric.buildActivity(EditProfileActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        // all() lists v and then every view beneath it, depth first.
        fun all(v: android.view.View): List<android.view.View> = listOf(v) + ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
        all(profile.window.decorView).filterIsInstance<android.widget.TextView>().first { it.text.startsWith(settings.getString(R.string.name)) }.performClick()

        val dialog = ShadowDialog.getLatestDialog()
        val fields = all(dialog.window!!.decorView).filterIsInstance<android.widget.EditText>().map { it.text.toString() }
        // First and last name sit in separate fields of the dialog, and the list of fields is
        // printed if either name is missing.
        assertTrue(fields.toString(), "Ann" in fields && "Lee" in fields)
    }
}
