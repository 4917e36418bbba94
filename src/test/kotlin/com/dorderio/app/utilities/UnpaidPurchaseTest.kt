package com.dorderio.app.utilities

import android.content.DialogInterface
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.dorderio.app.LandingActivity
import com.dorderio.app.activity.UpgradeBusinessActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.core.base.loadStringSet
import com.dorderio.menus.R
import com.dorderio.standin.StandInServerTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** J62: the purchase engine in the app's upgrade screen, on the billing stand-in and the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class UnpaidPurchaseTest : StandInServerTest() {

    @After
    fun clearStandIn() {
        BillingClient.setTestSkuDetails(null)
        BillingClient.setTestNextFlowPurchase(null)
        com.dorderio.app.Dorderio.config = null
    }

    /** The business upgrade as a free user reaches it: launcher, main screen, the upgrade tab's prompt. */
    private fun upgradeFromTheMainScreen(): UpgradeBusinessActivity {
        // The server lives for the whole class, so System.nanoTime in the email keeps each test's
        // user distinct.
        signIn(server.addUser("buyer${System.nanoTime()}@example.com", "secret123"))
        // Puts a config object with features.placeholders set to false on the app before any
        // screen starts. clearStandIn sets it back to null.
        com.dorderio.app.Dorderio.config = org.json.JSONObject().put("features", org.json.JSONObject().put("placeholders", false))
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        // The landing screen finishes after starting the next screen. The intent it started is
        // then reused to build MainActivity.
        waitFor("the landing screen") { landing.isFinishing }
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(landing).nextStartedActivity).setup().get()
        val nav = main.findViewById<AHBottomNavigation>(R.id.bottomNavigation)
        // Clicks the bottom-navigation item whose title equals the upgrade string. first throws
        // NoSuchElementException if no item matches.
        nav.getViewAtPosition((0 until nav.itemsCount).first { nav.getItem(it).getTitle(main) == main.getString(R.string.upgrade) }).performClick()
        val prompt = main.getString(R.string.upgrade_now_to_unlock_brand_kit)
        // Other dialogs may show first, so this waits until the latest alert dialog's message is
        // exactly the brand-kit prompt.
        waitFor("the upgrade prompt") { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message.toString() } == prompt }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets the work posted by the positive button run before the started activities are read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        // Pulls started intents one by one until the upgrade screen's intent appears. The sequence
        // ends when nextStartedActivity returns null, and first then throws.
        val next = generateSequence { shadowOf(main).nextStartedActivity }.first { it.component?.className == UpgradeBusinessActivity::class.java.name }
        return Robolectric.buildActivity(UpgradeBusinessActivity::class.java, next).setup().get()
    }

    @Test
    fun purchasePlayReportsIsSentToTheServerWhichRefusesItAndNothingUnlocks() {
        // price_amount_micros is the price in millionths of the currency, so 199 990 000
        // corresponds to 199.99 USD, matching the price string.
        BillingClient.setTestSkuDetails(listOf(SkuDetails(
            """{"productId":"com.dorderio.business.yearly.2","type":"subs","price":"$199.99","price_amount_micros":199990000,"price_currency_code":"USD"}""")))
        val upgrade = upgradeFromTheMainScreen()
        // The test's own call: Play reports the next purchase flow as bought.
        val purchase = Purchase("""{"orderId":"GPA.1","productId":"com.dorderio.business.yearly.2","purchaseToken":"tok-1","acknowledged":false}""", "sig")
        BillingClient.setTestNextFlowPurchase(purchase)

        upgrade.findViewById<android.view.View>(R.id.bUpgradeAnnually).performClick()
        // A responseCode of 0 means no validation reply has arrived yet.
        waitFor("the server's validation") { upgrade.responseCode != 0 }

        assertEquals("Unlock brand kit", upgrade.reason)
        assertTrue(server.received.any { it.path.endsWith("business/users/me") })
        assertTrue(server.received.any { it.path.endsWith("payment/validate") })
        assertEquals(402, upgrade.responseCode)
        // The refused purchase is kept on the screen for a retry, and it must equal the purchase
        // object Play reported.
        assertEquals(purchase, upgrade.retryPurchase)
        assertFalse(upgrade.isUnlocked)
        assertFalse(upgrade.isFinishing)
        assertFalse(isBusinessAccount())
    }

    @Test
    fun aPurchaseTheServerHoldsForAnotherAccountIsAConflict() {
        BillingClient.setTestSkuDetails(listOf(SkuDetails(
            """{"productId":"com.dorderio.business.yearly.2","type":"subs","price":"$199.99","price_amount_micros":199990000,"price_currency_code":"USD"}""")))
        val upgrade = upgradeFromTheMainScreen()
        // The test's own calls: Play reports the purchase, which the server validated for another account.
        server.validatedOrders["GPA.9"] = server.addUser("owner${System.nanoTime()}@example.com", "secret123").id
        BillingClient.setTestNextFlowPurchase(Purchase("""{"orderId":"GPA.9","productId":"com.dorderio.business.yearly.2","purchaseToken":"tok-9","acknowledged":false}""", "sig"))

        upgrade.findViewById<android.view.View>(R.id.bUpgradeAnnually).performClick()
        waitFor("the server's validation") { upgrade.responseCode != 0 }

        assertEquals(409, upgrade.responseCode)
        // After the conflict, the order id is stored in the usage preferences'
        // prefsKeyForeignOrderIds set.
        assertTrue("GPA.9" in com.dorderio.app.utilities.usagePrefs().loadStringSet("prefsKeyForeignOrderIds"))
        assertFalse(isBusinessAccount())
    }
}
