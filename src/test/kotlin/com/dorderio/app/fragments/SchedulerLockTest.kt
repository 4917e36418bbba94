/*
 * Signs in a fresh free user, then follows the path from the scheduler lock to the upgrade screen.
 * The path crosses three activities, each built from the intent the previous one started for a
 * result. unlockFeature is called on a plain Activity host, and the reason string given to it must
 * reach the upgrade request unchanged as its reason extra.
 */
package com.dorderio.app.fragments

import android.app.Activity
import android.view.View
import com.dorderio.app.activity.UnlockSchedulerActivity
import com.dorderio.app.utilities.isSchedulerUnlocked
import com.dorderio.app.utilities.unlockFeature
import com.dorderio.menus.R
import com.dorderio.standin.StandInServerTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J44: a free user who wants to schedule a post meets the scheduler's lock and is led to the upgrade. */
@RunWith(RobolectricTestRunner::class)
class SchedulerLockTest : StandInServerTest() {

    @Before
    fun start() {
        signIn(server.addUser("ann${System.nanoTime()}@example.com", "secret1"))
    }

    @Test
    fun freeUserIsLedFromTheLockToTheUpgrade() {
        // The new user starts with the scheduler locked.
        assertFalse(isSchedulerUnlocked())

        // What Schedule's new-post button does while the scheduler is locked
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        host.unlockFeature("Unlock scheduler")
        val lockIntent = shadowOf(host).nextStartedActivityForResult
        // The lock screen is started for a result with request code 6003.
        assertEquals(6003, lockIntent.requestCode)

        val lock = Robolectric.buildActivity(UnlockSchedulerActivity::class.java, lockIntent.intent).setup().get()
        val upgrade = lock.findViewById<View>(R.id.bUpgrade)
        // The upgrade button must be visible for this user before it is clicked.
        assertEquals(View.VISIBLE, upgrade.visibility)
        upgrade.performClick()

        val next = shadowOf(lock).nextStartedActivityForResult
        // The upgrade is started for a result with request code 1122.
        assertEquals(1122, next.requestCode)
        assertEquals("Unlock scheduler", next.intent.getStringExtra("reason"))
    }
}
