package com.dorderio.app.widget

import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.Screen
import com.dorderio.menus.R
import com.dorderio.standin.StandInServerTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** J46: a free user who wants to connect Facebook for the scheduler meets the plan lock and is led to the upgrade. */
@RunWith(RobolectricTestRunner::class)
class NetworkPickerTest : StandInServerTest() {

    @Test
    fun freeUserIsLedFromANetworkToTheUpgrade() {
        signIn(server.addUser("ann-networks${System.nanoTime()}@example.com", "secret1"))

        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val picker = Screen.NETWORK_PICKER.create()
        activity.supportFragmentManager.beginTransaction().replace(android.R.id.content, picker).commitNow()
        ShadowLooper.idleMainLooper()

        val list = picker.requireView().findViewById<RecyclerView>(R.id.rv)
        list.measure(0, 0); list.layout(0, 0, 1080, 4000)
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        assertEquals(listOf("Facebook", "Instagram", "Twitter", "Pinterest", "LinkedIn"),
            rows.map { it.findViewById<TextView>(R.id.tvNetwork).text.toString() })
        // Every network shows the lock to a free user
        rows.forEach { assertEquals(View.VISIBLE, it.findViewById<View>(R.id.ivLock).visibility) }

        rows.first().performClick()
        val upgrade = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1122, upgrade.requestCode)
        assertEquals("Schedule post", upgrade.intent.getStringExtra("reason"))
    }
}
