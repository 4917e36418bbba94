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
        // commitNow attaches the fragment synchronously, so requireView works right after.
        activity.supportFragmentManager.beginTransaction().replace(android.R.id.content, picker).commitNow()
        ShadowLooper.idleMainLooper()

        val list = picker.requireView().findViewById<RecyclerView>(R.id.rv)
        // A 4000-pixel-high layout leaves room for all five rows. Rows that are not laid out would
        // not be children of the list.
        list.measure(0, 0); list.layout(0, 0, 1080, 4000)
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        assertEquals(listOf("Facebook", "Instagram", "Twitter", "Pinterest", "LinkedIn"),
            rows.map { it.findViewById<TextView>(R.id.tvNetwork).text.toString() })
        // Every network shows the lock to a free user
        rows.forEach { assertEquals(View.VISIBLE, it.findViewById<View>(R.id.ivLock).visibility) }

        rows.first().performClick()
        val upgrade = shadowOf(activity).nextStartedActivityForResult
        // The upgrade is started for a result with request code 1122, and its reason extra names
        // the blocked action.
        assertEquals(1122, upgrade.requestCode)
        assertEquals("Schedule post", upgrade.intent.getStringExtra("reason"))
    }

    @Test
    fun aRemindersTargetLeavesTheListAndTheOtherNetworksOpen() {
        val user = server.addUser("ann-remind${System.nanoTime()}@example.com", "secret1")
        // The role is added before signIn, so signing in already sees the pro user.
        user.roles += "ROLE_PRO"
        signIn(user)

        // The post form's Add account opens the picker
        val form = Robolectric.buildActivity(com.dorderio.app.activity.main.SchedulePostActivity::class.java).setup().get()
        // Collects the view and all its descendants depth first, so the control can be found by
        // its text wherever it sits.
        fun allViews(v: View): List<View> = listOf(v) + ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { allViews(g.getChildAt(it)) } } ?: emptyList())
        allViews(form.window.decorView).first { (it as? TextView)?.text == form.getString(R.string.add_account) }.performClick()
        val container = Robolectric.buildActivity(com.dorderio.core.activity.ContainerActivity::class.java, shadowOf(form).nextStartedActivity).setup().get()
        ShadowLooper.idleMainLooper()
        val list = container.findViewById<RecyclerView>(R.id.rv)
        // Lays the list out again on each call, because rows disappear after each connection.
        fun rows(): List<View> { list.measure(0, 0); list.layout(0, 0, 1080, 4000); return (0 until list.childCount).map { list.getChildAt(it) } }
        fun row(name: String) = rows().first { it.findViewById<TextView>(R.id.tvNetwork).text == name }

        row("Instagram").performClick()
        // The login button in the latest dialog connects the account, after which its network
        // leaves the list.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<View>(R.id.bLogin).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("Facebook", "Twitter", "Pinterest", "LinkedIn"), rows().map { it.findViewById<TextView>(R.id.tvNetwork).text.toString() })

        // Pinterest is signed in to; LinkedIn, which the app cannot authorise, sets reminders and then leaves the list too.
        assertEquals(container.getString(R.string.sign_in), row("Pinterest").findViewById<TextView>(R.id.tvActionText).text.toString())
        assertEquals(container.getString(R.string.add_reminders), row("LinkedIn").findViewById<TextView>(R.id.tvActionText).text.toString())
        row("LinkedIn").performClick()
        // Tapping the row with the reminders action opens a dialog with the explanatory text and a
        // button labelled add reminders.
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        assertEquals(container.getString(R.string.since_march_2019_linkedin_does_not_allow_third_parties_etc), dialog.findViewById<TextView>(R.id.tvProfilePostsNotAllowed).text.toString())
        assertEquals(container.getString(R.string.add_reminders), dialog.findViewById<TextView>(R.id.bLogin).text.toString())
        dialog.findViewById<View>(R.id.bLogin).performClick()
        ShadowLooper.idleMainLooper()
        // After reminders are set, the list drops that network as well, leaving three rows.
        assertEquals(listOf("Facebook", "Twitter", "Pinterest"), rows().map { it.findViewById<TextView>(R.id.tvNetwork).text.toString() })
    }

    /** The connected accounts are the app's, kept across screens: each test starts without any. */
    @org.junit.Before
    fun forgetTargets() = com.dorderio.app.utilities.socialTargetsConnected.clear()
}
