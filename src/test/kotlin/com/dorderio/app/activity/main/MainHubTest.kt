package com.dorderio.app.activity.main

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.SkuDetails
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.dorderio.app.LandingActivity
import com.dorderio.app.activity.AppReopenActivity
import com.dorderio.app.activity.UpgradeBusinessActivity
import com.dorderio.app.utilities.isBusinessAccount
import com.dorderio.core.base.prefs
import com.dorderio.menus.R
import com.dorderio.standin.StandInServerTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The main hub (J11), reopening the app (J12) and the business upgrade (J60), for a signed-in free user. */
@RunWith(RobolectricTestRunner::class)
class MainHubTest : StandInServerTest() {

    @Before
    fun signIn() {
        val user = server.addUser("hub${System.nanoTime()}@example.com", "secret1")
        prefs().edit().putString("user_token", user.token).putString("user_hash", user.hash).commit()
    }

    @After
    fun clearBilling() = BillingClient.setTestSkuDetails(null)

    private fun settle(until: () -> Boolean = { false }) {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until()) return
            Thread.sleep(20)
        }
    }

    /** The main screen as the launcher opens it. */
    private fun mainFromLauncher(): MainActivity {
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        settle { landing.isFinishing }
        val next = shadowOf(landing).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        return Robolectric.buildActivity(MainActivity::class.java, next).setup().get().also { settle() }
    }

    private fun tabTitles(main: MainActivity): List<String> =
        main.findViewById<AHBottomNavigation>(R.id.bottomNavigation).let { nav -> (0 until nav.itemsCount).map { nav.getItem(it).getTitle(main) } }

    @Test
    fun signedInFreeUserReachesTheMainScreenWithItsTabs() {
        val main = mainFromLauncher()
        assertEquals(
            listOf(R.string.templates, R.string.create_new, R.string.schedule_post, R.string.upgrade, R.string.more).map { main.getString(it) },
            tabTitles(main)
        )
        assertFalse(main.isFinishing)
    }

    @Test
    fun brandKitTabShowsItsUpgradePromptToAFreeUser() {
        val main = mainFromLauncher()
        val nav = main.findViewById<AHBottomNavigation>(R.id.bottomNavigation)
        nav.getViewAtPosition(tabTitles(main).indexOf(main.getString(R.string.upgrade))).performClick()
        settle()

        val prompt = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(main.getString(R.string.upgrade_now_to_unlock_brand_kit), shadowOf(prompt).message.toString())
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        val upgrade = shadowOf(main).nextStartedActivity
        assertEquals(UpgradeBusinessActivity::class.java.name, upgrade.component?.className)
        assertEquals("Unlock brand kit", upgrade.getStringExtra("reason"))
    }

    @Test
    fun reopeningForACompanyTheUserIsNotInAsksForTheAdmin() {
        val reopen = Robolectric.buildActivity(AppReopenActivity::class.java, Intent().putExtra("argCompanyId", 77)).setup().get()
        settle()
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(alert).message.toString().startsWith("Please ask your admin to make you a member"))

        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        settle()
        assertTrue(reopen.isFinishing)
    }

    @Test
    fun reopeningOpensTheDefaultTabOfTheMainScreen() {
        com.dorderio.core.base.runningActivityCount = 0 // no other screen of the app is open
        val reopen = Robolectric.buildActivity(AppReopenActivity::class.java, Intent()).setup().get()
        settle()
        val next = shadowOf(reopen).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertEquals("CREATE", next.getStringExtra("item"))
        assertTrue(reopen.isFinishing)
    }

    @Test
    fun businessUpgradeShowsThePlayPricesAndStaysLockedOnTheUnpaidAnswer() {
        BillingClient.setTestSkuDetails(listOf(
            SkuDetails("""{"productId":"com.dorderio.business.monthly.2","type":"subs","price":"$19.99","price_amount_micros":19990000,"price_currency_code":"USD"}"""),
            SkuDetails("""{"productId":"com.dorderio.business.yearly.2","type":"subs","price":"$199.99","price_amount_micros":199990000,"price_currency_code":"USD"}""")
        ))
        val upgrade = Robolectric.buildActivity(UpgradeBusinessActivity::class.java, Intent().putExtra("reason", "Unlock brand kit")).setup().get()
        settle()
        val monthly = upgrade.findViewById<android.widget.TextView>(R.id.bUpgradeMonthly)
        val annual = upgrade.findViewById<android.widget.TextView>(R.id.bUpgradeAnnually)
        assertTrue(monthly.text.toString(), monthly.text.contains("$19.99"))
        assertTrue(annual.text.toString(), annual.text.contains("$199.99"))

        monthly.performClick()
        settle()
        assertEquals("com.dorderio.business.monthly.2", upgrade.selectedProduct())
        assertEquals("Purchase cancelled", com.dorderio.app.utilities.Analytics.records.last().name)
        assertFalse(upgrade.isFinishing)
        assertFalse(isBusinessAccount())
        assertFalse(server.received.any { it.path.endsWith("payment/validate") })
    }
}
