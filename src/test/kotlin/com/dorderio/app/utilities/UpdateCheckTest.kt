package com.dorderio.app.utilities

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import com.dorderio.app.ForceUpdateActivity
import com.dorderio.core.base.prefs
import com.dorderio.menus.R
import com.dorderio.standin.StandInServerTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The update check against the update configuration the stand-in server serves. */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest : StandInServerTest() {
    /**
     * Counts recorded requests whose path ends with config/updates_android.json.
     */
    private fun updateChecks() = server.received.count { it.path.endsWith("config/updates_android.json") }

    @Test
    fun appTheConfigurationDoesNotAskToUpdateIsUpToDate() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Stays null until the callback answers, which is what the wait below tests for.
        var needsUpdate: Boolean? = null

        activity.checkIfNeedsUpdate { needsUpdate = it }
        waitFor("the update check") { needsUpdate != null }

        assertEquals(false, needsUpdate)
        assertNull(shadowOf(activity).nextStartedActivity)
        // A completed check stamps keyLastCheckedForUpdate with a nonzero time.
        assertFalse(prefs().getLong("keyLastCheckedForUpdate", 0L) == 0L)
    }

    @Test
    fun checkWithoutCallbackRunsAtMostOnceAnHour() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Sets the last check to 10 × 60 × 1000 = 600 000 ms ago. That is inside the one-hour
        // window, so a check without a callback should not request the configuration.
        prefs().edit().putLong("keyLastCheckedForUpdate", System.currentTimeMillis() - 10 * 60 * 1000L).commit()
        val before = updateChecks()

        activity.checkIfNeedsUpdate(null)
        // Idling, sleeping 200 ms and idling again gives a request the chance to be sent before
        // the count is compared.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(before, updateChecks())
    }

    @Test
    fun updateTheServerForcesOpensTheUpdateScreen() {
        val served = server.updateConfig
        // Copies the served configuration through its string form, so the saved original stays
        // unchanged, and adds dorderioMenu.force_before to the copy.
        server.updateConfig = JSONObject(served.toString()).put("dorderioMenu", JSONObject().put("force_before", 10_000))
        try {
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            // Resetting the last-check time to 0 moves it outside the hourly window, so the
            // callback-less check does run.
            prefs().edit().putLong("keyLastCheckedForUpdate", 0L).commit()

            activity.checkIfNeedsUpdate(null)
            // Peeking keeps the intent queued for nextStartedActivity on the next line.
            waitFor("the update screen") { shadowOf(activity).peekNextStartedActivity() != null }

            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(ForceUpdateActivity::class.java.name, intent.component?.className)
            val screen = Robolectric.buildActivity(ForceUpdateActivity::class.java, intent).setup().get()
            assertEquals(screen.getString(R.string.please_update_to_continue_with_this_action), screen.findViewById<TextView>(R.id.tvMessage).text.toString())
        } finally {
            server.updateConfig = served
        }
    }

    // J57: the app's start ports what an older version left: here a version-90 install's invalid order ids go,
    // the new version is recorded and the upgrade screen is flagged for the next opening.
    @Test
    fun appStartAfterAnUpgradePortsTheLegacyPreferences() {
        val app = org.robolectric.RuntimeEnvironment.getApplication() as com.dorderio.app.Dorderio
        val versionKey = app.getString(R.string.key_version_code)
        // The test application's version code preference starts at 455.
        assertEquals(455L, prefs().getLong(versionKey, 0L))
        // Makes the preferences look like a version-90 install that still holds the legacy
        // invalid-order set.
        prefs().edit().putLong(versionKey, 90L).putStringSet("prefsKeyInvalidOrderIds", setOf("GPA.9")).commit()

        // Calling onCreate again reruns the startup migration on the same application instance,
        // with the edited preferences.
        app.onCreate()

        assertEquals(455L, prefs().getLong(versionKey, 0L))
        assertFalse(prefs().contains("prefsKeyInvalidOrderIds"))
        assertEquals(true, prefs().getBoolean("prefsKeyShowUpgradeScreenOnOpenApp", false))
    }
}
